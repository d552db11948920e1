/*
 * Holds process-wide state: the singleton set in onCreate, the login flags, the account's devices
 * with the index of the current one, the user info, and a list of open activities. exit only
 * finishes the activities that were added through addActivity and not yet removed.
 */
package net.rentatix.safeDoor.gerenal;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import net.rentatix.safeDoor.models.Device;
import net.rentatix.safeDoor.models.UserInfo;

/**
 * The application: the logged-in user, the doors of the account, the current door and the open
 * screens.
 */
public class XYApplication extends Application {
	/**
	 * Null until onCreate runs; getInstance returns whatever is stored here.
	 */
	private static XYApplication instance;
	public static List<Activity> activityList = new ArrayList<Activity>();
	public static boolean isLogin = false;
	public static boolean saveUsername = true;
	public List<Device> devices;
	/**
	 * Index into devices; starts at 0.
	 */
	public int currentDeviceIndex = 0;
	public UserInfo userInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static XYApplication getInstance() {
		return instance;
	}

	public static void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public static void removeAvtivity(Activity activity) {
		activityList.remove(activity);
	}

	// 退出程序：关闭所有界面
	public static void exit() {
		// Iterates a copy, so removals from activityList during the loop cannot break the
		// iteration.
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
	}
}
