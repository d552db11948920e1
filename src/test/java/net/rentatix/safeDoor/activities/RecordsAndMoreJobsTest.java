/*
 * Covers the records, push notices, video, feedback and about screens under Robolectric, against
 * the JobTestBase server and, for video, against local sockets. admin adds a door of a given
 * version and logs in. fromMenu opens a screen from the main screen's sliding menu, and tab
 * switches record fragments and waits for their list. Pushes are sent as broadcasts to the
 * application, and the activities they start are read with nextStarted. Pictures are checked by
 * the width of the decoded bitmap.
 */
package net.rentatix.safeDoor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import cn.jpush.android.api.JPushInterface;

import net.rentatix.safeDoor.JobTestBase;
import net.rentatix.safeDoor.MainActivity;
import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.models.Message;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.receiver.MyReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RecordsAndMoreJobsTest extends JobTestBase {

	/**
	 * The door version is a parameter because the records screen shows the sensor tab for 2.0 and
	 * hides it for 1.0.
	 */
	private MainActivity admin(double version) {
		server.addUser("admin", "123456");
		server.addDoor("SN1", "admin", "前门", version);
		return login("admin", "123456");
	}

	/** Opens a screen through the main screen's sliding menu. */
	private static Intent fromMenu(MainActivity main, int item, Class<?> screen) {
		((ViewGroup) main.findViewById(R.id.top_title_rv)).getChildAt(0).performClick();
		main.findViewById(item).performClick();
		Intent started = waitForStarted(main);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}

	private static ListAdapter tab(Activity records, int tab, int container) {
		records.findViewById(tab).performClick();
		// Polls until the fragment's list exists and has at least one row, so tab is only usable
		// when the server holds records of that type.
		waitFor(() -> list(records, container) != null && list(records, container).getAdapter().getCount() > 0);
		return list(records, container).getAdapter();
	}

	private static ListView list(Activity records, int container) {
		return (ListView) records.findViewById(container).findViewById(R.id.listview);
	}

	private static String text(ListAdapter adapter, int position, int id) {
		// Builds a fresh row view without a parent and reads one text field from it.
		return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
	}

	private static int bitmapWidth(ImageView view) {
		Drawable d = view.getDrawable();
		// Gives -1 while the view holds no bitmap, so waits on a width stay false until a picture
		// has been decoded.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	@Test
	public void recordsListEachTypeAndOpenTheDetail() {
		MainActivity main = admin(2.0);
		// One record each of logType 1, 2 and 3; the id of the doorbell record is kept for the
		// detail check.
		server.addRecord("SN1", 1, "张三");
		int bell = server.addRecord("SN1", 2, "访客");
		server.addRecord("SN1", 3, "门磁打开");
		Activity records = open(RecordActivity.class, fromMenu(main, R.id.record, RecordActivity.class));
		assertEquals(View.VISIBLE, records.findViewById(R.id.radio_doorsensor).getVisibility());

		// each tab asks for its own logType: 1 open door, 2 doorbell, 3 door sensor
		ListAdapter open = tab(records, R.id.radio_opendoor, R.id.opendoor_record_fragment);
		assertEquals(1, open.getCount());
		assertEquals("张三", text(open, 0, R.id.item_name_tv));
		ListAdapter sensor = tab(records, R.id.radio_doorsensor, R.id.doorsensor_record_fragment);
		assertEquals("门磁打开", text(sensor, 0, R.id.item_name_tv));
		ListAdapter bells = tab(records, R.id.radio_doorbell, R.id.doorbell_record_fragment);
		assertEquals(1, bells.getCount());
		assertEquals("访客", text(bells, 0, R.id.item_name_tv));

		ListView lv = list(records, R.id.doorbell_record_fragment);
		// Clicking the doorbell row starts the detail screen with that record's logID and with
		// logType as the string "2".
		lv.performItemClick(bells.getView(0, null, lv), 0, 0);
		Intent detail = waitForStarted(records);
		assertEquals(bell, detail.getIntExtra("logID", 0));
		assertEquals("2", detail.getStringExtra("logType"));
		Activity shown = open(RecordDetailActivity.class, detail);
		TextView date = (TextView) shown.findViewById(R.id.detail_tv);
		// The date must read as yyyy-MM-dd HH:mm:ss, followed by anything, and the picture must
		// decode to a bitmap 320 wide.
		waitFor(() -> date.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
		ImageView picture = (ImageView) shown.findViewById(R.id.detail_iv);
		waitFor(() -> bitmapWidth(picture) == 320);
	}

	@Test
	public void anOlderDoorHasNoSensorTab() {
		MainActivity main = admin(1.0);
		Activity records = open(RecordActivity.class, fromMenu(main, R.id.record, RecordActivity.class));
		// A version 1.0 door hides the sensor tab.
		assertEquals(View.GONE, records.findViewById(R.id.radio_doorsensor).getVisibility());
	}

	private static void push(String action, String msgID, String extra) {
		Intent i = new Intent(action);
		// The message ID and the extra JSON go under JPush's own keys, so receivers for the action
		// read them as they would read a real push.
		i.putExtra(JPushInterface.EXTRA_MSG_ID, msgID);
		i.putExtra(JPushInterface.EXTRA_EXTRA, extra);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
	}

	private static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		final Intent[] started = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so the array keeps it for the
		// return. Starts are read from the application because a receiver starts screens without
		// an activity.
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void aDoorbellPushShowsTheVisitor() {
		server.addUser("admin", "123456");
		server.addDoor("SN1", "admin", "前门", 2.0);
		int rec = server.addRecord("SN1", 2, "访客");
		// doorBellCount starts at 1. The push raises it to 2, and building the alert screen brings
		// it back to 1.
		MyReceiver.doorBellCount = 1;
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "m1", "{\"type\":\"doorbell\",\"image\":\"" + server.imageUrl(rec) + "\"}");
		Intent alert = nextStarted();
		assertEquals(AlertDoorBellImgActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals(2, MyReceiver.doorBellCount);
		// The receiver also reports the message ID m1 back to the server.
		waitFor(() -> server.pushReported("m1"));
		Activity shown = open(AlertDoorBellImgActivity.class, alert);
		assertEquals(1, MyReceiver.doorBellCount);
		waitFor(() -> bitmapWidth((ImageView) shown.findViewById(R.id.img)) == 320);

		// without a picture: the fail picture (240 wide)
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "m2", "{\"type\":\"doorbell\",\"image\":\"\"}");
		Activity failed = open(AlertDoorBellImgActivity.class, nextStarted());
		waitFor(() -> bitmapWidth((ImageView) failed.findViewById(R.id.img)) == 240);
	}

	@Test
	public void openingANoticeChoosesTheScreenAndExtras() {
		// Each of the two notices raises openDoorCount by one, from 1 to 3.
		MyReceiver.openDoorCount = 1;
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "n1", "{\"type\":\"opendoor\",\"deviceID\":\"7\"}");
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "n2", "{\"type\":\"opendoor\",\"deviceID\":\"7\"}");
		waitFor(() -> MyReceiver.openDoorCount == 3);
		// nobody logged in: the login screen, with the extras; it sets the counter back
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "n1", "{\"type\":\"opendoor\",\"deviceID\":\"7\"}");
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("7", login.getStringExtra("deviceID"));
		// Building the login screen puts openDoorCount back to 1.
		open(LoginActivity.class, login);
		assertEquals(1, MyReceiver.openDoorCount);

		admin(2.0);
		// Empties the application's queue of started activities, so the next nextStarted returns
		// only what the following notice starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// a notice for a door that isn't the main screen's current one
		server.addDoor("SN2", "admin", "后门", 2.0);
		server.addRecord("SN2", 1, "张三");
		String id = server.door("SN2").optString("id");
		// A notice for SN2 starts RecordActivity with that door's id and with clearOpendoorCount
		// set.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "n3", "{\"type\":\"opendoor\",\"deviceID\":\"" + id + "\"}");
		Intent records = nextStarted();
		assertEquals(RecordActivity.class.getName(), records.getComponent().getClassName());
		assertEquals(id, records.getStringExtra("deviceID"));
		assertTrue(records.getBooleanExtra("clearOpendoorCount", false));
		// its records, and the detail of one
		Activity shown = open(RecordActivity.class, records);
		ListAdapter open = tab(shown, R.id.radio_opendoor, R.id.opendoor_record_fragment);
		ListView lv = list(shown, R.id.opendoor_record_fragment);
		lv.performItemClick(open.getView(0, null, lv), 0, 0);
		TextView date = (TextView) open(RecordDetailActivity.class, waitForStarted(shown)).findViewById(R.id.detail_tv);
		waitFor(() -> date.getText().length() > 0);
		// An opened doorbell notice starts MainActivity with clearDoorbellCount set.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "n4", "{\"type\":\"doorbell\"}");
		Intent bell = nextStarted();
		assertEquals(MainActivity.class.getName(), bell.getComponent().getClassName());
		assertTrue(bell.getBooleanExtra("clearDoorbellCount", false));
	}

	@Test
	public void videoShowsFramesAndOpensTheDoor() {
		// Opened before any login, the video screen reports that it has no device data.
		open(VideoMonitorActivity.class, new Intent());
		assertEquals("没有设备数据", ShadowToast.getTextOfLatestToast());
		// videoSocketPort is static and is set before the screen opens, so the screen connects to
		// the server's video port.
		VideoMonitorActivity.videoSocketPort = String.valueOf(server.startVideo());
		MainActivity main = admin(2.0);
		main.findViewById(R.id.video).performClick();
		Intent started = waitForStarted(main);
		VideoMonitorActivity video = open(VideoMonitorActivity.class, started);
		ImageView monitor = (ImageView) video.findViewById(R.id.monitor_view);
		waitFor(() -> bitmapWidth(monitor) == 320);

		Button openBtn = (Button) video.findViewById(R.id.open_button);
		openBtn.performClick();
		// Opening disables the button until the door's autoCloseTime has passed; idling the main
		// looper for that many seconds enables it again.
		waitFor(() -> !openBtn.isEnabled());
		assertEquals("开门成功", ShadowToast.getTextOfLatestToast());
		int autoClose = server.door("SN1").optInt("autoCloseTime");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(autoClose));
		assertTrue(openBtn.isEnabled());

		// the opened door is in the records
		Activity records = open(RecordActivity.class, fromMenu(main, R.id.record, RecordActivity.class));
		ListAdapter open = tab(records, R.id.radio_opendoor, R.id.opendoor_record_fragment);
		assertEquals("手机开门", text(open, 0, R.id.item_type_tv));
	}

	@Test
	public void videoWaitsForTheWholeLengthAndEndsWithTheStream() throws Exception {
		// A frame is a 4-byte big-endian length followed by the PNG bytes. The expected width
		// comes from decoding the same PNG.
		byte[] img = Files.readAllBytes(Paths.get("src/main/res/drawable/switch_off2.png"));
		byte[] frame = ByteBuffer.allocate(4 + img.length).putInt(img.length).put(img).array();
		int width = BitmapFactory.decodeByteArray(img, 0, img.length).getWidth();
		// Port 0 picks a free loopback port with a backlog of 1, and the screen is pointed at it
		// in place of the server.
		try (ServerSocket source = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			VideoMonitorActivity.videoSocketPort = String.valueOf(source.getLocalPort());
			// the length comes in two pieces; after the next request the source hangs up
			new Thread(() -> {
				// Reads a 13-byte request and sends only the first two length bytes. After 300 ms
				// it sends the rest, so the screen must keep reading until all four length bytes
				// have arrived.
				try (Socket c = source.accept()) {
					c.getInputStream().read(new byte[13]);
					c.getOutputStream().write(frame, 0, 2);
					Thread.sleep(300);
					c.getOutputStream().write(frame, 2, frame.length - 2);
					c.getInputStream().read(new byte[13]);
				} catch (Exception e) {
					// the test fails on the screen's side
				}
			}).start();
			MainActivity main = admin(2.0);
			main.findViewById(R.id.video).performClick();
			ImageView monitor = (ImageView) open(VideoMonitorActivity.class, waitForStarted(main)).findViewById(R.id.monitor_view);
			// Once the frame shows, waits until no thread whose class is nested in
			// VideoMonitorActivity is left, so the screen must end its reading threads when the
			// stream closes.
			waitFor(() -> bitmapWidth(monitor) == width);
			waitFor(() -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getClass().getName().startsWith(VideoMonitorActivity.class.getName() + "$")));
		}
	}

	@Test
	public void frameLengthIsFourBigEndianBytes() {
		// Byte 0 is the most significant: 1·2^24 + 2·2^16 + 3·2^8 + 4 = 0x01020304. 0xFF in the
		// third place gives 0xFF00 = 65280, read as unsigned. 0,3,0x0D,0x40 gives 196608 + 3328 +
		// 64 = 200000.
		assertEquals(0x01020304, VideoMonitorActivity.byteArrayToInt(new byte[] { 1, 2, 3, 4 }));
		assertEquals(65280, VideoMonitorActivity.byteArrayToInt(new byte[] { 0, 0, (byte) 0xFF, 0 }));
		assertEquals(200000, VideoMonitorActivity.byteArrayToInt(new byte[] { 0, 3, 0x0D, 0x40 }));
	}

	private static List<String> rows(SuggestActivity s) {
		ListView lv = (ListView) s.findViewById(R.id.suggest_lv);
		List<String> out = new ArrayList<String>();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			Message m = (Message) lv.getAdapter().getItem(i);
			// INCOMING messages are replies, marked 答:, and all others are questions, marked 问:,
			// so the whole list can be compared as one string.
			out.add((m.getType() == Message.Type.INCOMING ? "答:" : "问:") + m.getMsg());
		}
		return out;
	}

	@Test
	public void feedbackListsRepliesUnderTheirQuestionSendsAndDeletes() {
		MainActivity main = admin(2.0);
		int q1 = server.addFeedback("admin", "门铃没声音");
		int q2 = server.addFeedback("admin", "能否加指纹");
		// Replies are added in the opposite order to their questions, yet each must follow its own
		// question.
		server.reply(q2, "下个版本加");
		server.reply(q1, "请调高音量");
		Intent started = fromMenu(main, R.id.opinion, SuggestActivity.class);
		SuggestActivity s = open(SuggestActivity.class, started);
		waitFor(() -> rows(s).size() == 4);
		assertEquals("[问:门铃没声音, 答:请调高音量, 问:能否加指纹, 答:下个版本加]", rows(s).toString());

		// An empty message is refused locally; a filled one adds one row.
		s.findViewById(R.id.send_msg).performClick();
		assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) s.findViewById(R.id.id_input_msg)).setText("开门太慢");
		s.findViewById(R.id.send_msg).performClick();
		waitFor(() -> rows(s).size() == 5);

		// delete the first question: its reply goes with it
		ListView lv = (ListView) s.findViewById(R.id.suggest_lv);
		// The del button of row 0 removes the first question and its reply, taking the list from 5
		// rows to 3.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.del).performClick();
		waitFor(() -> rows(s).size() == 3);
		// Feedback sent from OpinionActivity also appears at the end of the reopened list.
		OpinionActivity older = open(OpinionActivity.class, new Intent());
		((EditText) older.findViewById(R.id.opinion_et)).setText("希望支持人脸");
		older.findViewById(R.id.finish).performClick();
		waitFor(older::isFinishing);
		SuggestActivity again = open(SuggestActivity.class, started);
		waitFor(() -> rows(again).size() == 4);
		assertEquals("[问:能否加指纹, 答:下个版本加, 问:开门太慢, 问:希望支持人脸]", rows(again).toString());

		// a list that failed to load still shows what is sent
		PCApi.baseUrl = "http://127.0.0.1:1";
		SuggestActivity failed = open(SuggestActivity.class, started);
		waitFor(() -> ShadowToast.showedToast("操作失败~"));
		PCApi.baseUrl = server.baseUrl();
		((EditText) failed.findViewById(R.id.id_input_msg)).setText("门铃太吵");
		failed.findViewById(R.id.send_msg).performClick();
		waitFor(() -> rows(failed).size() == 1);
	}

	@Test
	public void aboutShowsVersionQrAndChecksForUpdates() throws Exception {
		MainActivity main = admin(2.0);
		AboutActivity about = open(AboutActivity.class, fromMenu(main, R.id.about_us, AboutActivity.class));
		TextView version = (TextView) about.findViewById(R.id.version_name);
		// The version name shown must read V1.0, and the QR image must load.
		assertEquals("V1.0", version.getText().toString());
		waitFor(() -> ((ImageView) about.findViewById(R.id.zxing_img)).getDrawable() != null);

		// same version: the tip
		about.findViewById(R.id.current_version).performClick();
		waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// newer: ask, download, hand to the installer
		server.setVersion(2, "2.0");
		about.findViewById(R.id.current_version).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = waitForStarted(about);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The downloaded file is opened as a zip, and its first entry must contain versionCode 2,
		// so it is the build the server offered.
		try (ZipFile zip = new ZipFile(apk)) {
			assertTrue(new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), "UTF-8")
					.contains("versionCode 2"));
		}

		// The introduction screen shows the introduction string resource. The agreement screen
		// loads its text from elsewhere, so the test waits for it.
		about.findViewById(R.id.company_introduction).performClick();
		Activity intro = open(CompanyIntroductionActivity.class, waitForStarted(about));
		assertEquals(intro.getString(R.string.introduction), textOf(intro));
		about.findViewById(R.id.server_agreement).performClick();
		Activity agreement = open(Agreement.class, waitForStarted(about));
		TextView content = (TextView) agreement.findViewById(R.id.agreement_content);
		waitFor(() -> content.getText().toString().startsWith("欢迎使用安全门"));
	}

	private static String textOf(Activity a) {
		// The introduction text is the first child of the first child of the content view.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) a.findViewById(R.id.content)).getChildAt(0);
		return ((TextView) scroll.getChildAt(0)).getText().toString();
	}
}
