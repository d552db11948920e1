package net.rentatix.safeDoor.activities;

import android.content.Context;

import net.rentatix.safeDoor.bean.LoginUserInfo;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取登录设备列表：第一条（最近登录）为当前登录设备，其余放入列表
 */
class LoadUsersCallback extends JsonHttpResponseHandler {
	private LoginUserManagementActivity activity;

	LoadUsersCallback(Context context, LoginUserManagementActivity activity) {
		super(context);
		this.activity = activity;
	}

	@Override
	public void onStart() {
		UIHelper.showLoading(activity, "正在加载...");
		super.onStart();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		UIHelper.closeLoading();
		int stateCode = response.optInt("stateCode");
		if (stateCode == 200) {
			JSONArray array = response.optJSONArray("data");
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
				if (i == 0) {
					activity.currentUser = info;
				} else {
					activity.userList.add(info);
				}
			}
			activity.handler.sendEmptyMessage(0);
		} else if (stateCode == 205) {
			activity.onLogin(1);
		} else {
			Utils.showTip(activity, response.optString("message"));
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
