/*
 * Main-thread handler that rebuilds the login device list view through setupListView whenever any
 * message arrives, whatever its content.
 */
package net.rentatix.safeDoor.activities;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 登录设备列表加载或删除后刷新界面
 */
class LoginUserHandler extends Handler {
	private LoginUserManagementActivity activity;

	LoginUserHandler(LoginUserManagementActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.setupListView();
	}
}
