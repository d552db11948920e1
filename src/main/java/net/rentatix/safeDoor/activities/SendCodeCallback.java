/*
 * On stateCode 200 for a mobile-change verification code, shows the server message and calls the
 * activity's startCountdown; StateCallback handles every other outcome.
 */
package net.rentatix.safeDoor.activities;

import android.content.Context;

import net.rentatix.safeDoor.tools.Utils;

import org.json.JSONObject;

/**
 * 发送修改手机号验证码的回调：成功后开始倒计时
 */
class SendCodeCallback extends StateCallback<UpdateMobileActivity> {

	SendCodeCallback(Context context, UpdateMobileActivity activity) {
		super(context, activity, "请稍后..");
	}

	@Override
	void onDone(JSONObject response) {
		Utils.showTip(activity, response.optString("message"));
		activity.startCountdown();
	}
}
