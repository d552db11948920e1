/*
 * Drives the main screen end to end against the server started by the base class. Each test seeds
 * users and doors on the server, logs in through the login screen, then clicks views and checks
 * visibility, texts, toasts, popups, started intents and the server's stored records. Time-based
 * behaviour is stepped by idling the main looper for set spans. Results from other screens are fed
 * back with receiveResult.
 */
package net.rentatix.safeDoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.rentatix.safeDoor.activities.AboutActivity;
import net.rentatix.safeDoor.activities.AddOrUpdateEmergencyCallActivity;
import net.rentatix.safeDoor.activities.ClipActivity;
import net.rentatix.safeDoor.activities.LoginActivity;
import net.rentatix.safeDoor.activities.OpenDoorWaySettingActivity;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.models.Device;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.views.TouchRoateImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.VendorServer;

/** The main screen's jobs, through MainActivity as the login opens it. */
public class MainJobsTest extends JobTestBase {

	/** Logs in through the login screen and starts the main screen that it opens. */
	private ActivityController<MainActivity> start(String name) {
		// Unlike the base class's login, this keeps the ActivityController so tests can pause and
		// resume the screen; the final idle lets work posted during setup run before any check.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText("secret1");
		login.findViewById(R.id.login).performClick();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, waitForStarted(login)).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	private MainActivity alice() {
		server.addUser("alice", "secret1");
		server.addDoor("SN1", "alice", "前门", 2.0);
		return start("alice").get();
	}

	private static boolean shows(Drawable d, int res) {
		// Drawables inflated from one resource share their constant state, so equality here
		// identifies which resource is shown.
		return d != null && d.getConstantState() == RuntimeEnvironment.getApplication().getDrawable(res).getConstantState();
	}

	private static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static PopupWindow popup() {
		// The most recent popup shown in the app, or null when none has been shown, which the menu
		// test relies on.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void pick(MainActivity main, String door) {
		main.findViewById(R.id.choose_device).performClick();
		ListView lv = (ListView) popup().getContentView().findViewById(R.id.lv_choose_device);
		// Clicks every adapter item equal to the name; the idle afterwards lets the work posted by
		// the selection finish.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (door.equals(lv.getAdapter().getItem(i))) {
				lv.performItemClick(null, i, i);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private static void openMenu(MainActivity main) {
		((ViewGroup) main.findViewById(R.id.top_title_rv)).getChildAt(0).performClick();
	}

	private static void advance(long ms) {
		// Runs the main-looper tasks due within the span, moving the looper clock forward so timed
		// posts fire.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Turns the dial from closed (0) to -90 with the finger and lets go. */
	private static void turnDial(TouchRoateImageView dial) {
		// The touch goes from the right middle (angle 0) to the top middle, where atan2(1 - h/2,
		// 0) is -90 degrees. A single move therefore turns the dial by -90, from 0 to its open
		// end.
		int w = dial.getWidth(), h = dial.getHeight();
		long t = SystemClock.uptimeMillis();
		dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 1, h / 2f, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w / 2f, 1, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w / 2f, 1, 0));
	}

	@Test
	public void doorChooserListsDoorsAndHidesWithoutOne() {
		server.addUser("bob", "secret1");
		server.addDoor("SN2", "bob", "后门", 2.0);
		server.addUser("alice", "secret1");
		server.addDoor("SN1", "alice", "前门", 2.0);
		server.grant("SN2", "alice", "3");
		MainActivity main = start("alice").get();
		// Picking the door granted with right 3 closes the popup, shows the record item and hides
		// arming. The user's own door shows arming, and the install item stays hidden, whereas the
		// next test, with BUILDER set, sees it.
		pick(main, "后门");
		assertFalse(popup().isShowing());
		assertEquals("后门", text(main, R.id.choose_device));
		assertTrue(visible(main, R.id.record));
		assertFalse(visible(main, R.id.fortify));
		pick(main, "前门");
		assertEquals("前门", text(main, R.id.choose_device));
		assertTrue(visible(main, R.id.fortify));
		assertFalse(visible(main, R.id.install_device));

		server.addUser("carol", "secret1");
		main = start("carol").get();
		// A user with no doors gets a title text in place of the chooser, and no emergency-number
		// item.
		assertFalse(visible(main, R.id.choose_device));
		assertTrue(visible(main, R.id.title));
		assertEquals("没有设备", text(main, R.id.title));
		assertFalse(visible(main, R.id.setting_emergency_mobile));

		// an emptied list, and nobody logged in: shown as a guest without doors
		XYApplication.getInstance().devices = new ArrayList<Device>();
		XYApplication.getInstance().userInfo = null;
		main = open(MainActivity.class, new Intent());
		ShadowLooper.idleMainLooper();
		assertEquals("guest", text(main, R.id.username));
		assertFalse(visible(main, R.id.setting_emergency_mobile));
	}

	@Test
	public void rightsTableDecidesTheItems() {
		server.addUser("alice", "secret1");
		server.addUser("bob", "secret1");
		server.setRoles("alice", "USER,BUILDER");
		server.addDoor("A", "alice", "自己的门", 2.0);
		server.addDoor("B", "bob", "开门权", 2.0);
		server.addDoor("C", "bob", "提示和记录", 2.0);
		server.addDoor("D", "alice", "旧门", 1.5);
		server.grant("B", "alice", "1");
		server.grant("C", "alice", "4,3");
		MainActivity main = start("alice").get();
		assertTrue(visible(main, R.id.install_device));
		int[] items = { R.id.video, R.id.hint, R.id.record, R.id.fortify, R.id.rightbtn, R.id.setting_opendoor_way,
				R.id.divide_btn };
		String[] doors = { "自己的门", "开门权", "提示和记录", "旧门" };
		// Each string holds one character per entry of items, in order, 1 for visible. The door
		// granted right 1 shows only video, rights 4 and 3 show hint and record, and the 1.5 door
		// lacks fortify and divide_btn.
		String[] shown = { "1111111", "1000000", "0110000", "1110110" };
		for (int d = 0; d < doors.length; d++) {
			pick(main, doors[d]);
			StringBuilder s = new StringBuilder();
			for (int id : items) {
				s.append(visible(main, id) ? '1' : '0');
			}
			// The door name is the failure message, so a mismatch names the door.
			assertEquals(doors[d], shown[d], s.toString());
			// below 2.0: no arming and no doorbell setting
			main.findViewById(R.id.rightbtn).performClick();
			assertEquals(d == 3 ? View.GONE : View.VISIBLE,
					popup().getContentView().findViewById(R.id.doorbell_setting).getVisibility());
			popup().dismiss();
		}
		// The loop ends on the 1.5 door, so the arming label is hidden as well.
		assertFalse(visible(main, R.id.fortify_tv));
	}

	@Test
	public void dialOpensTheDoorAndCountsBack() {
		server.addUser("alice", "secret1");
		server.addDoor("SN1", "alice", "前门", 2.0);
		ActivityController<MainActivity> c = start("alice");
		MainActivity main = c.get();
		TouchRoateImageView dial = (TouchRoateImageView) main.findViewById(R.id.rotate);
		turnDial(dial);
		// The open line appearing marks the server's answer; by then the dial rests at -90 and the
		// open icon has switched.
		waitFor(() -> visible(main, R.id.open_line));
		assertEquals("开门成功", ShadowToast.getTextOfLatestToast());
		assertEquals(-90f, dial.getCurDegree(), 0.01f);
		assertTrue(shows(((ImageView) main.findViewById(R.id.open)).getDrawable(), R.drawable.doint_on));
		// leaving the screen and coming back keeps counting from where the dial was
		c.pause().resume();
		// About 5 s close the door from fully open: 2.5 s of looper time bring the dial to near
		// -45 and another 2.7 s bring it to 0.
		assertTrue(dial.getCurDegree() < -80f);
		advance(2500);
		assertEquals(-45f, dial.getCurDegree(), 6f);
		advance(2700);
		assertEquals(0f, dial.getCurDegree(), 0.01f);
		assertFalse(visible(main, R.id.open_line));
		// Once the dial reaches 0, the stored door is marked closed and the dial shows its closed
		// picture.
		assertFalse(XYApplication.getInstance().devices.get(0).isOpen());
		assertTrue(shows(dial.getDrawable(), R.drawable.switch_off));

		// a lapsed login (a server that knows no session) goes to the login screen
		server.stop();
		server = VendorServer.start();
		PCApi.baseUrl = server.baseUrl();
		turnDial(dial);
		Intent login = waitForStarted(main);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The lapsed session sends tag 1, while the change-user path in the last test sends 0. The
		// dial goes back to 0 without the door opening.
		assertEquals(1, login.getIntExtra("tag", 0));
		assertEquals(0f, dial.getCurDegree(), 0.01f);
	}

	@Test
	public void dialCatchesUpWithTheTimeAway() {
		server.addUser("alice", "secret1");
		server.addDoor("SN1", "alice", "前门", 2.0);
		ActivityController<MainActivity> c = start("alice");
		TouchRoateImageView dial = (TouchRoateImageView) c.get().findViewById(R.id.rotate);
		Device door = XYApplication.getInstance().devices.get(0);
		door.setOpen(true);
		// 5 s to close, opened 2 s ago: 20 ticks of 1.8 degrees
		door.setCurrentTimeMillis(System.currentTimeMillis() - 2000);
		c.pause().resume();
		// 20 ticks of 1.8 degrees make 36, so from -90 the dial sits near -54; the tolerance of
		// 3.7 allows about two ticks of timing slack.
		assertEquals(-54f, dial.getCurDegree(), 3.7f);
		assertTrue(shows(dial.getDrawable(), R.drawable.switch_off2));
		// away longer than the close time: closed at once
		door.setCurrentTimeMillis(System.currentTimeMillis() - 6000);
		c.pause().resume();
		// Closing at once also clears the door's open flag and marks the dial closed, which lets a
		// drag turn it again.
		assertEquals(0f, dial.getCurDegree(), 0.01f);
		assertFalse(door.isOpen());
		assertTrue(dial.isClose());
	}

	@Test
	public void doorSensorIsPolledWhileTheScreenShows() {
		server.addUser("alice", "secret1");
		server.addDoor("SN1", "alice", "前门", 2.0);
		ActivityController<MainActivity> c = start("alice");
		View sensor = c.get().findViewById(R.id.menci_status);
		assertTrue(shows(sensor.getBackground(), R.drawable.lock_off));
		server.setSensor("SN1", 1);
		// Each check advances 250 ms of looper time, so the timed polling fires and the new sensor
		// value can arrive.
		waitFor(() -> {
			advance(250);
			return shows(sensor.getBackground(), R.drawable.lock_on2);
		});
		// While paused, 1.5 s and then ten 300 ms steps pass after the sensor flips back, and the
		// icon must stay unchanged, showing that polling stops on pause.
		c.pause();
		advance(1500);
		server.setSensor("SN1", 0);
		for (int i = 0; i < 10; i++) {
			advance(300);
		}
		assertTrue(shows(sensor.getBackground(), R.drawable.lock_on2));
		// Resuming starts polling again, and the closed sensor state comes through.
		c.resume();
		waitFor(() -> {
			advance(250);
			return shows(sensor.getBackground(), R.drawable.lock_off);
		});
	}

	@Test
	public void armAndDisarmFollowTheServer() {
		MainActivity main = alice();
		assertEquals("设防", text(main, R.id.fortify_tv));
		main.findViewById(R.id.fortify).performClick();
		// The label flips only after the server answers; the door record then holds the arm state
		// as the string true or false.
		waitFor(() -> "撤防".equals(text(main, R.id.fortify_tv)));
		assertEquals("true", server.door("SN1").optString("isfortify"));
		assertTrue(shows(main.findViewById(R.id.fortify).getBackground(), R.drawable.fortify_setting_bg_on));
		main.findViewById(R.id.fortify).performClick();
		waitFor(() -> "设防".equals(text(main, R.id.fortify_tv)));
		assertEquals("false", server.door("SN1").optString("isfortify"));
	}

	@Test
	public void emergencyNumberIsSetThenDialled() {
		MainActivity main = alice();
		main.findViewById(R.id.mobile).performClick();
		// With no stored number, the call button only shows a toast and starts nothing.
		assertEquals("目前您没有设置紧急号码！", ShadowToast.getTextOfLatestToast());
		openMenu(main);
		main.findViewById(R.id.setting_emergency_mobile).performClick();
		Intent set = shadowOf(main).getNextStartedActivity();
		assertEquals(AddOrUpdateEmergencyCallActivity.class.getName(), set.getComponent().getClassName());
		// The edit screen, opened from the intent the menu item started, saves the number to the
		// door record before finishing; afterwards the call button starts ACTION_CALL with a tel:
		// URI of that number.
		AddOrUpdateEmergencyCallActivity screen = open(AddOrUpdateEmergencyCallActivity.class, set);
		((EditText) screen.findViewById(R.id.emergency_call_num)).setText("13800138000");
		screen.findViewById(R.id.finish).performClick();
		waitFor(screen::isFinishing);
		assertEquals("13800138000", server.door("SN1").optString("emergencyNumber"));
		main.findViewById(R.id.mobile).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800138000", call.getDataString());
	}

	@Test
	public void openDoorWayShowsOnReturn() {
		MainActivity main = alice();
		main.findViewById(R.id.setting_opendoor_way).performClick();
		Intent set = shadowOf(main).getNextStartedActivity();
		OpenDoorWaySettingActivity screen = open(OpenDoorWaySettingActivity.class, set);
		RadioGroup ways = (RadioGroup) screen.findViewById(R.id.openTypeRadioGroup);
		// The door starts on the card-or-fingerprint way; choosing card alone is stored as way id
		// 2.
		assertEquals(R.id.open_card_or_fingerprint, ways.getCheckedRadioButtonId());
		ways.check(R.id.open_card);
		screen.findViewById(R.id.finish).performClick();
		waitFor(screen::isFinishing);
		assertEquals(2, server.door("SN1").optInt("openDoorWayID"));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result is handed back by hand, since the two screens run separately here; the main
		// screen then shows the label of the chosen way.
		shadowOf(main).receiveResult(set, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		assertEquals("刷卡开门", text(main, R.id.setting_opendoor_way));
	}

	@Test
	public void headPictureFromCameraIsClippedUploadedAndKept() throws Exception {
		MainActivity main = alice();
		openMenu(main);
		main.findViewById(R.id.left_head).performClick();
		popup().getContentView().findViewById(R.id.change_head).performClick();
		popup().getContentView().findViewById(R.id.photograph).performClick();
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names its output file through EXTRA_OUTPUT; a PNG from the source tree
		// is copied there as the photo before the camera result is delivered.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.copy(Paths.get("src/main/res/drawable/switch_off2.png"), new FileOutputStream(shot));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		// The camera result starts the clip screen. Its clip button uploads the face image and
		// returns the saved file's path under receive_path.
		Intent clip = shadowOf(main).getNextStartedActivity();
		ClipActivity clipper = open(ClipActivity.class, clip);
		clipper.findViewById(R.id.id_action_clip).performClick();
		waitFor(clipper::isFinishing);
		assertTrue(server.user("alice").optString("faceImg").length() > 0);
		String kept = shadowOf(clipper).getResultIntent().getStringExtra("receive_path");
		assertTrue(new File(kept).length() > 0);
		shadowOf(main).receiveResult(clip, Activity.RESULT_OK, shadowOf(clipper).getResultIntent());
		Drawable head = ((ImageView) main.findViewById(R.id.left_head)).getDrawable();
		assertTrue(head != null && !shows(head, R.drawable.logo));
		// the next start shows it too
		MainActivity next = open(MainActivity.class, new Intent());
		head = ((ImageView) next.findViewById(R.id.left_head)).getDrawable();
		assertTrue(head != null && !shows(head, R.drawable.logo));
		// a failed upload closes the waiting dialog
		server.stop();
		ClipActivity failed = open(ClipActivity.class, clip);
		failed.findViewById(R.id.id_action_clip).performClick();
		// The waiting dialog shows at once and closes when the upload fails, while the clip screen
		// stays open.
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		waitFor(() -> !waiting.isShowing());
		assertFalse(failed.isFinishing());
	}

	@Test
	public void menuItemsActOnlyWhenOpenAndHeadSwitchesUser() {
		MainActivity main = alice();
		// With the menu closed, these taps start no screen and show no popup; once the menu is
		// open, about starts its screen and the head shows a popup.
		main.findViewById(R.id.about_us).performClick();
		main.findViewById(R.id.left_head).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(popup());
		openMenu(main);
		main.findViewById(R.id.about_us).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.left_head).performClick();
		PopupWindow head = popup();
		assertTrue(head.isShowing());
		head.getContentView().findViewById(R.id.change_user).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Changing user starts the login screen with tag 0, unlike the 1 sent after a lapsed
		// session.
		assertEquals(0, login.getIntExtra("tag", 1));
	}
}
