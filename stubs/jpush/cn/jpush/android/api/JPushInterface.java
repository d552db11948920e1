package cn.jpush.android.api;

import android.content.Context;

/**
 * Plain stand-in for the JPush push service's client API, which can't be had here: only the
 * members the app calls. A push is the broadcast that the service would deliver to the app's
 * receiver, with the actions and extras named below; a test or run sends it.
 */
public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

	// 本机在推送服务中的编号：由包名得出，每台设备不变
	public static String getRegistrationID(Context context) {
		// JPush returns the ID its service assigned; this stub hashes the package name instead.
		return Integer.toHexString(context.getPackageName().hashCode());
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
