/*
 * Timer task behind UpdateMobileActivity's code-button countdown; it runs on the timer thread and
 * posts each new count to the activity's countdownHandler.
 */
package net.rentatix.safeDoor.activities;

import android.os.Message;

import java.util.TimerTask;

/**
 * 验证码按钮倒计时：每秒减一，到0时复位为60并停止计时器
 */
class CountdownTask extends TimerTask {
	private UpdateMobileActivity activity;

	CountdownTask(UpdateMobileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.countdownSeconds--;
		Message message = new Message();
		message.arg1 = activity.countdownSeconds;
		activity.countdownHandler.sendMessage(message);
		// Starting from 60, the sixtieth run posts 0, which re-enables the button; the counter is
		// then reset and the timer dropped.
		if (activity.countdownSeconds <= 0) {
			activity.countdownSeconds = 60;
			activity.countdownTimer.cancel();
			activity.countdownTimer = null;
		}
	}
}
