/*
 * Exercises the door settings screens: each test adds users and doors to the inherited server,
 * logs in to the main screen, and opens a screen with from. It then checks both the screen's views
 * and the server's door records. from clicks an item of the side menu when the main layout has it;
 * otherwise it opens the right button's popup and clicks the item there, and in both cases it
 * checks the class of the started screen before opening it. Popups are read from the application's
 * latest popup window, and list rows are built on demand from the list adapter.
 */
package net.rentatix.safeDoor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.rentatix.safeDoor.JobTestBase;
import net.rentatix.safeDoor.MainActivity;
import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.views.PickerView;
import net.rentatix.safeDoor.views.SlidingMenu;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class DoorJobsTest extends JobTestBase {
	/**
	 * Twelve characters each, the length the add screen requires.
	 */
	private static final String SN = "SN0000000001", SN2 = "SN0000000002", SN3 = "SN0000000003";

	/**
	 * One admin owning SN as the front door, plus any further doors under a second name, then
	 * logged in.
	 */
	private MainActivity adminOfDoor(String... moreDoors) {
		server.addUser("admin", "123456");
		server.addDoor(SN, "admin", "前门", 2.0);
		for (String sn : moreDoors) {
			server.addDoor(sn, "admin", "后门", 2.0);
		}
		return login("admin", "123456");
	}

	/** Opens a screen from the main screen: an item of the side menu, else of the right button's popup. */
	private static <T extends Activity> T from(MainActivity main, int item, Class<T> screen) {
		View v = main.findViewById(item);
		SlidingMenu menu = (SlidingMenu) main.findViewById(R.id.slidemenu);
		// The menu is toggled only when closed, since toggling an open one would close it.
		if (v != null && !menu.isOpen()) {
			menu.toggle();
		} else if (v == null) {
			main.findViewById(R.id.rightbtn).performClick();
			v = popup().findViewById(item);
		}
		v.performClick();
		Intent started = waitForStarted(main);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return open(screen, started);
	}

	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static String tip() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * A fresh row from the adapter with no view to reuse, so its state reflects the adapter's
	 * current data and its clicks reach the adapter's listeners.
	 */
	private static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	private static boolean on(View v) {
		// True only when the background was created from the on_btn drawable.
		return shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.on_btn;
	}

	@Test
	public void activateADoor() {
		server.addUser("admin", "123456");
		// A door with no admin, named by its sn; activating it with that sn as the code makes the
		// logged-in user its admin.
		server.addDoor(SN, null, SN, 2.0);
		ActivationActivity act = from(login("admin", "123456"), R.id.activate, ActivationActivity.class);
		act.findViewById(R.id.finish).performClick();
		// An empty code is checked before an empty note.
		assertEquals("设备激活码不能为空", tip());
		type(act, R.id.activation_code, SN);
		act.findViewById(R.id.finish).performClick();
		assertEquals("门禁备注不能为空", tip());
		type(act, R.id.door_nick, "前门");
		act.findViewById(R.id.finish).performClick();
		MainActivity main = open(MainActivity.class, waitForStarted(act));
		assertTrue(act.isFinishing());
		assertEquals(server.user("admin").optInt("id"), server.door(SN).optInt("adminID"));
		assertEquals("前门", text(main, R.id.choose_device));
	}

	@Test
	public void installPairing() {
		server.addUser("other", "123456");
		server.addDoor(SN2, "other", "邻居", 2.0);
		server.addUser("admin", "123456");
		// With these roles the install item is reachable; the door granted from another account is
		// listed first in red, the user's own in black.
		server.setRoles("admin", "USER,BUILDER");
		server.grant(SN2, "admin", "1");
		server.addDoor(SN, "admin", "前门", 2.0);
		MainActivity main = login("admin", "123456");
		BindDeviceManagementActivity bind = from(main, R.id.install_device, BindDeviceManagementActivity.class);
		ListView lv = (ListView) bind.findViewById(R.id.listview);
		TextView other = (TextView) row(lv, 0).findViewById(R.id.lv_tv), mine = (TextView) row(lv, 1).findViewById(R.id.lv_tv);
		assertEquals(SN2, other.getText().toString());
		assertEquals(Color.RED, other.getCurrentTextColor());
		assertEquals(Color.BLACK, mine.getCurrentTextColor());

		// add a door by its codes
		bind.findViewById(R.id.rightbtn).performClick();
		// The add screen is started for a result, and its result code is handed back below so the
		// list reloads to three doors.
		Intent started = shadowOf(bind).getNextStartedActivityForResult().intent;
		AddOrUpdateBindDoorActivity add = open(AddOrUpdateBindDoorActivity.class, started);
		type(add, R.id.door_code, "SN12345");
		add.findViewById(R.id.finish).performClick();
		// Seven characters are refused.
		assertEquals("请输入12位sn码！", tip());
		type(add, R.id.door_code, SN3);
		type(add, R.id.doorbell_code, "B3");
		type(add, R.id.menci_code, "M3");
		add.findViewById(R.id.finish).performClick();
		waitFor(add::isFinishing);
		assertEquals("B3", server.door(SN3).optString("bell"));
		assertEquals("M3", server.door(SN3).optString("magnet"));
		shadowOf(bind).receiveResult(started, shadowOf(add).getResultCode(), null);
		waitFor(() -> lv.getAdapter().getCount() == 3);

		// edit the codes of a listed door: its sn is fixed
		row(lv, 1).findViewById(R.id.set).performClick();
		// Editing keeps the sn field locked.
		AddOrUpdateBindDoorActivity edit = open(AddOrUpdateBindDoorActivity.class,
				shadowOf(bind).getNextStartedActivityForResult().intent);
		assertEquals(SN, text(edit, R.id.door_code));
		assertFalse(edit.findViewById(R.id.door_code).isEnabled());
		type(edit, R.id.lock_code, "L1");
		edit.findViewById(R.id.finish).performClick();
		waitFor(edit::isFinishing);
		assertEquals("L1", server.door(SN).optString("lock"));

		// the main screen's current door is the last; unbind it by its swipe menu (after the divider)
		ReflectionHelpers.callInstanceMethod(main, "onResume");
		// onResume is called by reflection first, so the main screen reloads its doors before the
		// chooser is opened.
		main.findViewById(R.id.choose_device).performClick();
		((ListView) popup().findViewById(R.id.lv_choose_device)).performItemClick(null, 2, 0);
		((ViewGroup) ((ViewGroup) row(lv, 2)).getChildAt(1)).getChildAt(1).performClick();
		waitFor(() -> server.door(SN3) == null && lv.getAdapter().getCount() == 2);
		// back on the main screen: a door still there; then unbind all
		ReflectionHelpers.callInstanceMethod(main, "onResume");
		assertEquals("前门", text(main, R.id.choose_device));
		// Removes the user's own door but keeps the one granted from the other account.
		bind.findViewById(R.id.unbindAll).performClick();
		waitFor(() -> server.door(SN) == null && lv.getAdapter().getCount() == 1);
		assertEquals(SN2, ((TextView) row(lv, 0).findViewById(R.id.lv_tv)).getText().toString());
	}

	@Test
	public void renameADoor() {
		MainActivity main = adminOfDoor(SN2);
		DeviceManagementActivity dm = from(main, R.id.modify_door, DeviceManagementActivity.class);
		assertEquals("前门", text(dm, R.id.choose_door_nick));
		dm.findViewById(R.id.choose_door_nick).performClick();
		((ListView) popup().findViewById(R.id.lv_door_list)).performItemClick(null, 1, 0);
		// Position 1 in the popup picked the second door, and only that door gets renamed; ten
		// characters are accepted.
		assertEquals("后门", text(dm, R.id.choose_door_nick));
		type(dm, R.id.nickname, "车库门一二三四五六");
		dm.findViewById(R.id.finish).performClick();
		waitFor(dm::isFinishing);
		assertEquals("车库门一二三四五六", server.door(SN2).optString("name"));
		assertEquals("前门", server.door(SN).optString("name"));
		// back on the main screen
		ReflectionHelpers.callInstanceMethod(main, "onResume");
		main.findViewById(R.id.choose_device).performClick();
		ListView choices = (ListView) popup().findViewById(R.id.lv_choose_device);
		// The chooser lists the new name once the main screen has reloaded.
		assertEquals("车库门一二三四五六", choices.getAdapter().getItem(1).toString());
	}

	@Test
	public void doorNameIsOneToTenCharacters() {
		DeviceManagementActivity dm = from(adminOfDoor(), R.id.modify_door, DeviceManagementActivity.class);
		// Eleven characters are refused; a name of spaces gets the empty-name toast, so blank
		// counts as empty.
		type(dm, R.id.nickname, "一二三四五六七八九十壹");
		dm.findViewById(R.id.finish).performClick();
		assertEquals("备注长度在1-10个字符之间！", tip());
		type(dm, R.id.nickname, "   ");
		dm.findViewById(R.id.finish).performClick();
		assertEquals("修改备注信息不能为空！", tip());
		assertFalse(dm.isFinishing());
		assertEquals("前门", server.door(SN).optString("name"));
	}

	private static void drag(View v, float dy) {
		// One gesture sharing a down time: press at (50, 100), move by dy 50 ms later, release 50
		// ms after that.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100 + dy, 0));
	}

	@Test
	public void autoCloseTime() {
		MainActivity main = adminOfDoor();
		// the stand-in's door closes after 5 s, below the picker's 08..30: the picker starts at 08
		for (int expected = 9; expected <= 10; expected++) {
			SettingTimeActivity st = from(main, R.id.time_setting, SettingTimeActivity.class);
			PickerView pv = (PickerView) st.findViewById(R.id.time_setting_pv);
			// The picker must be laid out, since the drag distance is a share of its height.
			assertTrue(pv.getHeight() > 0);
			// A drag up by a fifth of the height moves the value one step: the saved time goes
			// from 8 to 9, then on the reopened screen from 9 to 10.
			drag(pv, -pv.getHeight() / 5f);
			st.findViewById(R.id.finish).performClick();
			waitFor(st::isFinishing);
			assertEquals(expected, server.door(SN).optInt("autoCloseTime"));
			// The application's device list is updated too, holding the time as a string.
			assertEquals("" + expected, XYApplication.getInstance().devices.get(0).getAutoCloseTime());
		}
	}

	private static boolean checked(ListView lv, int position) {
		return ((CheckBox) row(lv, position).findViewById(R.id.checkbox)).isChecked();
	}

	private DoorRingActivity doorbell(MainActivity main) {
		DoorRingActivity ring = from(main, R.id.doorbell_setting, DoorRingActivity.class);
		// The percent text appears once the door's settings have loaded.
		waitFor(() -> text(ring, R.id.sounds_persent_tv).length() > 0);
		return ring;
	}

	@Test
	public void doorbellSoundAndVolume() {
		DoorRingActivity ring = doorbell(adminOfDoor());
		ListView lv = (ListView) ring.findViewById(R.id.sounds_lv);
		SeekBar bar = (SeekBar) ring.findViewById(R.id.setting_sounds_seekbar);
		// the stand-in keeps sound 1 at volume 10: local 5 of the music stream's 15
		assertTrue(checked(lv, 0));
		assertEquals(5, bar.getProgress());
		// 5 of 15 is 33.3 percent, shown truncated.
		assertEquals("33 %", text(ring, R.id.sounds_persent_tv));

		DataSource third = DataSource.toDataSource(ring,
				Uri.parse("android.resource://" + ring.getPackageName() + "/" + R.raw.goldenthd));
		// Registers playback info for the third sound's resource so the player made on the click
		// can start; the listener keeps that player's shadow.
		ShadowMediaPlayer.addMediaInfo(third, new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer[] made = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = shadow);
		// Position 2 is saved as sound 3, as the final assertion shows.
		lv.performItemClick(null, 2, 2);
		assertEquals(third, made[0].getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, made[0].getState());
		assertTrue(checked(lv, 2));
		assertFalse(checked(lv, 0));

		bar.setProgress(7);
		// 7 of 15 is 46.7 percent, shown as 46; saving then sends 2 × 7 = 14.
		assertEquals("46 %", text(ring, R.id.sounds_persent_tv));
		ring.findViewById(R.id.finish).performClick();
		waitFor(() -> server.door(SN).optInt("volume") == 14);
		assertEquals(3, server.door(SN).optInt("sound"));
	}

	@Test
	public void volumeIsTwiceTheLocalWithAFloorOfFiveAndNeverSilent() {
		MainActivity main = adminOfDoor();
		DoorRingActivity ring = doorbell(main);
		SeekBar bar = (SeekBar) ring.findViewById(R.id.setting_sounds_seekbar);
		// Progress 0 is refused on the screen, and the server's volume stays at 10.
		bar.setProgress(0);
		ring.findViewById(R.id.finish).performClick();
		assertEquals("亲，默认铃声不能为静音哦-.-", tip());
		assertEquals(10, server.door(SN).optInt("volume"));
		bar.setProgress(3);
		ring.findViewById(R.id.finish).performClick();
		waitFor(() -> server.door(SN).optInt("volume") == 6);
		// Twice 2 would be 4, but the floor of five sends 5.
		bar.setProgress(2);
		ring.findViewById(R.id.finish).performClick();
		waitFor(() -> server.door(SN).optInt("volume") == 5);
		// the server's odd 5 comes back halved and rounded down
		assertEquals(2, ((SeekBar) doorbell(main).findViewById(R.id.setting_sounds_seekbar)).getProgress());
	}

	@Test
	public void promptsFollowRightsAndFlip() {
		// opened without a door list (as after the process was restarted): the tip
		open(PromptManagementActivity.class, new Intent());
		// Opened with an empty intent before any login.
		assertEquals("没有找到设备", tip());
		server.addUser("user", "123456");
		MainActivity main = adminOfDoor();
		PromptManagementActivity pm = from(main, R.id.hint, PromptManagementActivity.class);
		int[] rows = { R.id.open_tip_view, R.id.doorbering_tip_view, R.id.battery_tip_view,
				R.id.magnetometer_tip_view, R.id.dismantle_tip_view };
		View bell = pm.findViewById(R.id.doorbell_notify);
		// The switch turns on once the door's prompt settings have loaded; for the admin all five
		// rows show.
		waitFor(() -> on(bell));
		for (int id : rows) {
			assertEquals(View.VISIBLE, pm.findViewById(id).getVisibility());
		}
		bell.performClick();
		// Once the click has turned the bell prompt off, a reopened screen shows it off while the
		// open-door prompt stays on.
		waitFor(() -> !on(bell));
		PromptManagementActivity again = from(main, R.id.hint, PromptManagementActivity.class);
		View bell2 = again.findViewById(R.id.doorbell_notify), open = again.findViewById(R.id.open_door_notify);
		waitFor(() -> on(open));
		assertFalse(on(bell2));

		// a user sees only the rows of his rights
		server.grant(SN, "user", "2,6");
		pm = from(login("user", "123456"), R.id.hint, PromptManagementActivity.class);
		// With the rights given as "2,6", only the second and third rows are visible.
		boolean[] shown = { false, true, true, false, false };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(shown[i], pm.findViewById(rows[i]).getVisibility() == View.VISIBLE);
		}
	}
}
