package net.rentatix.safeDoor.activities;

import android.content.Context;

import net.rentatix.safeDoor.bean.LoginUserInfo;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 删除登录设备：成功后从列表中去掉该设备
 */
class DeleteUserCallback extends JsonHttpResponseHandler {
	private LoginUserManagementActivity activity;
	private int userId;

	DeleteUserCallback(Context context, LoginUserManagementActivity activity, int userId) {
		super(context);
		this.activity = activity;
		this.userId = userId;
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
			for (int i = activity.userList.size() - 1; i >= 0; i--) {
				if (((LoginUserInfo) activity.userList.get(i)).getId() == userId) {
					activity.userList.remove(i);
				}
			}
			activity.handler.sendEmptyMessage(0);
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
