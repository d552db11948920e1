/*
 * Shared response handler for the login device and verification code screens. Subclasses implement
 * only onDone, which runs for stateCode 200 after the loading dialog has been closed. A stateCode
 * of 205 calls the activity's onLogin(1), and any other code shows the server message.
 */
package net.rentatix.safeDoor.activities;

import android.content.Context;

import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 请求回调：等待时显示加载框，200交给onDone，205重新登录，其余显示服务器的消息
 */
abstract class StateCallback<A extends BaseActivity> extends JsonHttpResponseHandler {
	protected A activity;
	/**
	 * Text of the loading dialog opened in onStart.
	 */
	private String loading;

	StateCallback(Context context, A activity, String loading) {
		super(context);
		this.activity = activity;
		this.loading = loading;
	}

	abstract void onDone(JSONObject response);

	@Override
	public void onStart() {
		UIHelper.showLoading(activity, loading);
		super.onStart();
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		UIHelper.closeLoading();
		int stateCode = response.optInt("stateCode");
		if (stateCode == 200) {
			onDone(response);
		} else if (stateCode == 205) {
			activity.onLogin(1);
		} else {
			Utils.showTip(activity, response.optString("message"));
		}
		super.onSuccess(statusCode, headers, response);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		// The network tip is shown for every failure, with or without a JSON error body.
		Utils.showTip(activity, "请检查网络状态是否可用！");
		super.onFailure(statusCode, headers, throwable, errorResponse);
	}

	@Override
	public void onFinish() {
		// Failure handling does not close the dialog itself, so this call does.
		UIHelper.closeLoading();
		super.onFinish();
	}
}
