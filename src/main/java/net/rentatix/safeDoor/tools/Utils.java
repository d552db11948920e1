/*
 * Stateless static helpers used across the screens: a short toast, a connectivity check, blank,
 * mobile and email checks, dip-to-pixel rounding, decoding a local picture, the installed version
 * name, and device identifiers from Settings.Secure and Build.
 */
package net.rentatix.safeDoor.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Small helpers shared by the screens: tips, network state, field checks, sizes, pictures.
 */
public class Utils {

	public static void showTip(Context context, String tip) {
		Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
	}

	public static boolean hasNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing connectivity service and the lack of an active network both count as offline.
		return info != null && info.isConnected();
	}

	public static boolean isNullOrEmpty(String str) {
		// Text made only of whitespace counts as empty.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isMobile(String mobile) {
		// Matches exactly eleven digits that start with 1 followed by 3 to 9, so 13000000000
		// passes and 12000000000 does not.
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}

	public static boolean isEmail(String email) {
		return email != null && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	public static int Dip2Px(Context context, float dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dip at density
		// 1.5 gives 15, and 1 dip gives 2.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// 读取本地图片，读不到时返回null
	public static Bitmap getLoacalBitmap(String path) {
		if (isNullOrEmpty(path)) {
			return null;
		}
		// decodeFile returns null when the file cannot be decoded.
		return BitmapFactory.decodeFile(path);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns an empty string when the package lookup fails.
			return "";
		}
	}

	// 设备标识：取不到时为空
	public static String getImei(Context context) {
		// Reads ANDROID_ID from Settings.Secure and falls back to an empty string.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getModel() {
		return Build.MODEL;
	}
}
