/*
 * Keeps at most one loading dialog in a static field. showLoading closes any earlier dialog before
 * showing its own, so a second call replaces the dialog rather than stacking a new one, and
 * closeLoading dismisses it and forgets it.
 */
package net.rentatix.safeDoor.tools;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import net.rentatix.safeDoor.R;

/**
 * The one loading dialog that screens show while they wait for the server.
 */
public class UIHelper {
	private static Dialog loading;

	public static void showLoading(Context context, String msg) {
		closeLoading();
		loading = new Dialog(context, R.style.MyDialogStyle);
		loading.setContentView(R.layout.loading_dialog);
		((TextView) loading.findViewById(R.id.tip)).setText(msg);
		// The user can cancel it with the back key.
		loading.setCancelable(true);
		try {
			loading.show();
		} catch (RuntimeException e) {
			// If show throws, for example because the screen is already gone, nothing is kept to
			// dismiss later.
			loading = null;
		}
	}

	public static void closeLoading() {
		if (loading != null) {
			try {
				loading.dismiss();
			} catch (RuntimeException e) {
				// 界面已关闭
			}
			// Cleared even when dismiss throws, so the next call starts fresh.
			loading = null;
		}
	}
}
