/*
 * On stateCode 200, rebuilds the login device data from the "data" array and posts an empty
 * message to activity.handler so the list is redrawn.
 */
package net.rentatix.safeDoor.activities;

import android.content.Context;

import net.rentatix.safeDoor.bean.LoginUserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取登录设备列表：第一条（最近登录）为当前登录设备，其余放入列表
 */
class LoadUsersCallback extends StateCallback<LoginUserManagementActivity> {

	LoadUsersCallback(Context context, LoginUserManagementActivity activity) {
		super(context, activity, "正在加载...");
	}

	@SuppressWarnings("unchecked")
	@Override
	void onDone(JSONObject response) {
		JSONArray array = response.optJSONArray("data");
		// Both are cleared first, so a missing or empty array leaves no current device and an
		// empty list.
		activity.currentUser = null;
		activity.userList.clear();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			LoginUserInfo info = new LoginUserInfo();
			info.setId(obj.optInt("id"));
			info.setLoginType(obj.optInt("loginType"));
			info.setLoginDate(obj.optString("loginDate"));
			info.setLoginTime(obj.optString("loginTime"));
			info.setDeviceName(obj.optString("deviceName"));
			// Index 0 becomes currentUser and is kept out of userList; with three entries,
			// userList holds entries 1 and 2.
			if (i == 0) {
				activity.currentUser = info;
			} else {
				activity.userList.add(info);
			}
		}
		activity.handler.sendEmptyMessage(0);
	}
}
