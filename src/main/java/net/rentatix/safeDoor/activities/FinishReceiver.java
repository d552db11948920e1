/*
 * Broadcast receiver that closes its ValidateLoginUserActivity on any broadcast delivered to it,
 * without looking at the intent.
 */
package net.rentatix.safeDoor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到 finishActivity 广播时关闭验证码界面
 */
class FinishReceiver extends BroadcastReceiver {
	private ValidateLoginUserActivity activity;

	FinishReceiver(ValidateLoginUserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
