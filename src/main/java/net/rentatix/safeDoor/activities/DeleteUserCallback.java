/*
 * Handles the reply to deleting a login device. On stateCode 200 it shows the message, removes
 * every entry with the deleted id from the activity's userList and posts an empty message to
 * activity.handler to redraw.
 */
package net.rentatix.safeDoor.activities;

import android.content.Context;

import net.rentatix.safeDoor.bean.LoginUserInfo;
import net.rentatix.safeDoor.tools.Utils;

import org.json.JSONObject;

/**
 * 删除登录设备：成功后从列表中去掉该设备
 */
class DeleteUserCallback extends StateCallback<LoginUserManagementActivity> {
	private int userId;

	DeleteUserCallback(Context context, LoginUserManagementActivity activity, int userId) {
		super(context, activity, "请稍后..");
		this.userId = userId;
	}

	@Override
	void onDone(JSONObject response) {
		Utils.showTip(activity, response.optString("message"));
		// Walking backwards keeps the indexes of entries not yet checked unchanged when one is
		// removed.
		for (int i = activity.userList.size() - 1; i >= 0; i--) {
			if (((LoginUserInfo) activity.userList.get(i)).getId() == userId) {
				activity.userList.remove(i);
			}
		}
		activity.handler.sendEmptyMessage(0);
	}
}
