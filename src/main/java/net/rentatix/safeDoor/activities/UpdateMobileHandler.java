/*
 * Main-thread handler that turns each count posted by CountdownTask into the label of the code
 * button.
 */
package net.rentatix.safeDoor.activities;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 在主线程显示倒计时剩余秒数，到0时恢复验证码按钮
 */
class UpdateMobileHandler extends Handler {
	private UpdateMobileActivity activity;

	UpdateMobileHandler(UpdateMobileActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		int count = msg.arg1;
		// Counts above 0 show the remaining seconds. A count of 0 restores the label and
		// re-enables the button, and negative counts change nothing.
		if (count > 0) {
			activity.getCodeButton.setText("剩余" + count + "秒");
		}
		if (count == 0) {
			activity.getCodeButton.setText("获取验证码");
			activity.getCodeButton.setEnabled(true);
		}
	}
}
