/*
 * On stateCode 200 for the mobile number change, shows the server message and closes
 * UpdateMobileActivity; other outcomes go through StateCallback.
 */
package net.rentatix.safeDoor.activities;

import android.content.Context;

import net.rentatix.safeDoor.tools.Utils;

import org.json.JSONObject;

/**
 * 修改手机号的回调：成功后关闭界面
 */
class UpdateMobileCallback extends StateCallback<UpdateMobileActivity> {

	UpdateMobileCallback(Context context, UpdateMobileActivity activity) {
		super(context, activity, "请稍后..");
	}

	@Override
	void onDone(JSONObject response) {
		Utils.showTip(activity, response.optString("message"));
		activity.finish();
	}
}
