package net.rentatix.safeDoor.activities;

import android.content.Context;

import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 下发绑定验证码的回调：成功后开始倒计时
 */
class RequestCodeCallback extends JsonHttpResponseHandler {
	private ValidateLoginUserActivity activity;

	RequestCodeCallback(Context context, ValidateLoginUserActivity activity) {
		super(context);
		this.activity = activity;
	}

	@Override
	public void onStart() {
		UIHelper.showLoading(activity, "请稍后..");
		super.onStart();
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		UIHelper.closeLoading();
		int stateCode = response.optInt("stateCode");
		if (stateCode == 205) {
			activity.onLogin(1);
		} else {
			Utils.showTip(activity, response.optString("message"));
		}
		if (stateCode == 200) {
			activity.startCountdown();
		}
		super.onSuccess(statusCode, headers, response);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		Utils.showTip(activity, "请检查网络状态是否可用！");
		super.onFailure(statusCode, headers, throwable, errorResponse);
	}

	@Override
	public void onFinish() {
		UIHelper.closeLoading();
		super.onFinish();
	}
}
