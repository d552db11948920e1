/*
 * Handles JPush broadcasts by action. A registration id is only logged. A received message or
 * notification is reported to the server by message id and raises a counter. Doorbell pushes
 * always raise doorBellCount, while other pushes raise openDoorCount only when they arrive as
 * notifications. A doorbell message also opens AlertDoorBellImgActivity with the image. An opened
 * notification starts the screen that openIntent chooses. The type in the extra JSON decides
 * doorbell or not, and parse turns bad JSON into an empty object.
 */
package net.rentatix.safeDoor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import net.rentatix.safeDoor.MainActivity;
import net.rentatix.safeDoor.activities.AlertDoorBellImgActivity;
import net.rentatix.safeDoor.activities.LoginActivity;
import net.rentatix.safeDoor.activities.RecordActivity;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 接收推送：门铃消息弹出访客图片，点开门铃或开门通知进入对应界面
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";
	// 未查看的门铃、开门推送计数，显示它们的界面置回1
	public static int doorBellCount = 1;
	/**
	 * Public and static, so screens can read these counters and reset them.
	 */
	public static int openDoorCount = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// A broadcast without extras is ignored.
		if (bundle == null) {
			return;
		}
		String action = intent.getAction();
		JSONObject extra = parse(bundle.getString(JPushInterface.EXTRA_EXTRA));
		// Any type other than doorbell, including a missing one, is treated as an open-door push.
		boolean doorbell = "doorbell".equals(extra.optString("type"));
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
			Log.i(TAG, "registrationID:" + bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID));
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
			reportPush(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
			if (doorbell) {
				doorBellCount++;
				Intent i = new Intent(context, AlertDoorBellImgActivity.class);
				i.putExtra("image", extra.optString("image"));
				// Needed because a receiver's context is not an activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
			reportPush(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
			if (doorbell) {
				doorBellCount++;
			} else {
				openDoorCount++;
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			// Uses the doorbell flag and the deviceID taken from this push's extra JSON.
			context.startActivity(openIntent(context, doorbell, extra.optString("deviceID")));
		}
	}

	/** 点开通知要进入的界面：未登录时先到登录界面，带上同样的参数 */
	public static Intent openIntent(Context context, boolean doorbell, String deviceID) {
		Intent i;
		// Login is checked first, so a logged-out user reaches LoginActivity while still carrying
		// the extras set below.
		if (!XYApplication.isLogin) {
			i = new Intent(context, LoginActivity.class);
		} else if (doorbell) {
			i = new Intent(context, MainActivity.class);
		} else {
			i = new Intent(context, RecordActivity.class);
		}
		// For example, a doorbell push gets only clearDoorbellCount, while any other push gets
		// deviceID and clearOpendoorCount.
		if (doorbell) {
			i.putExtra("clearDoorbellCount", true);
		} else {
			i.putExtra("deviceID", deviceID);
			i.putExtra("clearOpendoorCount", true);
		}
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	private static JSONObject parse(String json) {
		try {
			// Any parse failure yields an empty object, so the type check later finds nothing and
			// the push counts as non-doorbell.
			return new JSONObject(json);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	// 告诉服务器消息已收到
	private void reportPush(Context context, String msgID) {
		RequestParams params = new RequestParams();
		params.put("msgID", msgID);
		// The answer is only logged.
		PCApi.ReportPush(context, params, new JsonHttpResponseHandler(context) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, response.toString());
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
