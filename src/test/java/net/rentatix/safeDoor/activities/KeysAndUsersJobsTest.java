/*
 * Drives the card, fingerprint and user management screens end to end under Robolectric, against
 * the server held by JobTestBase. Each test logs in as the admin of door SN1, opens a management
 * screen from the main screen's popup menu, then clicks through the add and edit screens and the
 * swipe menu of the list rows. Every UI change is checked twice: on the server, by reading the
 * arrays of server.door("SN1"), and in the list, by reading row text and colour. Results that
 * arrive later are polled with waitFor rather than asserted at once.
 */
package net.rentatix.safeDoor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.rentatix.safeDoor.JobTestBase;
import net.rentatix.safeDoor.MainActivity;
import net.rentatix.safeDoor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class KeysAndUsersJobsTest extends JobTestBase {

	/**
	 * Registers admin, adds door SN1 (version 2.0) under admin, and only then logs in, so the main
	 * screen opens with a door whose management menus admin can use.
	 */
	private MainActivity adminOfDoor() {
		server.addUser("admin", "123456");
		server.addDoor("SN1", "admin", "前门", 2.0);
		return login("admin", "123456");
	}

	/** Opens a management screen through the main screen's right-button menu. */
	private static <T extends Activity> T manage(MainActivity main, int item, Class<T> screen) {
		// The right button shows a popup, and the item is looked up inside the latest popup
		// window, so this click must come first.
		main.findViewById(R.id.rightbtn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(item).performClick();
		// The started intent is checked against the expected class before the screen is built from
		// it, so a wrong menu item fails here rather than later.
		Intent started = waitForStarted(main);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return open(screen, started);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	/** A row of the list as the swipe menu list shows it: the item view, then the menu. */
	private static ViewGroup row(Activity a, int position) {
		ListView lv = list(a);
		// Passes null as convertView, so no recycled view is handed in and the row is built from
		// the adapter's current data on each call.
		return (ViewGroup) lv.getAdapter().getView(position, null, lv);
	}

	private static TextView rowText(Activity a, int position) {
		// Child 0 is the item view; lv_tv is the text whose content and colour the tests check.
		return (TextView) row(a, position).getChildAt(0).findViewById(R.id.lv_tv);
	}

	/**
	 * Child 1 of the row is the swipe menu, and index picks one of its entries, numbered as
	 * swipeMenuIndexes checks (1 enable/disable, 3 delete).
	 */
	private static void menu(Activity a, int position, int index) {
		((ViewGroup) row(a, position).getChildAt(1)).getChildAt(index).performClick();
	}

	/** Fills the add / edit screen that the manager opened, finishes it and hands its result back. */
	private static Activity editAndReturn(Activity manager, Intent started, String nick) {
		// The screen is chosen from the started intent's class name: a name ending in CardActivity
		// opens the card screen, and any other name opens the fingerprint screen.
		Class<? extends Activity> screen = started.getComponent().getClassName().endsWith("CardActivity")
				? AddOrUpdateCardActivity.class : AddOrUpdateFingerprintActivity.class;
		Activity edit = open(screen, started);
		((EditText) edit.findViewById(R.id.nickname)).setText(nick);
		edit.findViewById(R.id.finish).performClick();
		// Waits for the edit screen to close itself and report RESULT_OK, then hands that result
		// to the manager with receiveResult, because Robolectric does not route it back on its
		// own.
		waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		shadowOf(manager).receiveResult(started, Activity.RESULT_OK, null);
		return edit;
	}

	/** The door's first card, fingerprint or user on the stand-in, or null. */
	private JSONObject only(String field) {
		// optJSONObject(0) gives null when the array is empty, which the tests use to confirm a
		// deletion.
		return server.door("SN1").optJSONArray(field).optJSONObject(0);
	}

	/** Add, rename, disable, enable and delete one key (card or fingerprint) through its screens. */
	private void keyJob(int item, Class<? extends Activity> screen, String field, String nickField)
			throws Exception {
		// Runs the same sequence for cards and fingerprints. field names the door's array on the
		// server, and nickField names the key in each entry that holds the note.
		Activity m = manage(adminOfDoor(), item, screen);
		m.findViewById(R.id.rightbtn).performClick();
		// The manager's right button starts the add screen; the note typed there must reach the
		// server and appear as the list's only row.
		editAndReturn(m, waitForStarted(m), "客厅");
		assertEquals("客厅", only(field).getString(nickField));
		waitFor(() -> list(m).getCount() == 1 && "客厅".equals(rowText(m, 0).getText().toString()));

		// The row's set button starts the same edit screen with isUpdate true. A rename must
		// change the entry in place, so the array still holds exactly one entry afterwards.
		row(m, 0).getChildAt(0).findViewById(R.id.set).performClick();
		Intent upd = waitForStarted(m);
		assertTrue(upd.getBooleanExtra("isUpdate", false));
		editAndReturn(m, upd, "卧室");
		assertEquals("卧室", only(field).getString(nickField));
		assertEquals(1, server.door("SN1").optJSONArray(field).length());

		// Menu entry 1 toggles the active flag. The first click sets actived false and turns the
		// row text red (0xffff0000); the second click sets it true again and turns the text black
		// (0xff000000).
		menu(m, 0, 1);
		waitFor(() -> !only(field).optBoolean("actived"));
		waitFor(() -> rowText(m, 0).getCurrentTextColor() == 0xffff0000);
		menu(m, 0, 1);
		waitFor(() -> only(field).optBoolean("actived"));
		waitFor(() -> rowText(m, 0).getCurrentTextColor() == 0xff000000);

		// Menu entry 3 deletes the key: the server array becomes empty and the list shows no rows.
		menu(m, 0, 3);
		waitFor(() -> only(field) == null);
		waitFor(() -> list(m).getCount() == 0);
	}

	@Test
	public void cardsJob() throws Exception {
		keyJob(R.id.card_management, CardManagementActivity.class, "cards", "keyNick");
	}

	@Test
	public void fingerprintsJob() throws Exception {
		keyJob(R.id.fingerprint_management, FingerManagementActivity.class, "fingers", "fingerprintNick");
	}

	/**
	 * The seven permission boxes in form order. From the two tests below they map to permission
	 * IDs 1, 2, 3, 4, 6, 7 and 8.
	 */
	private static final int[] CHECKS = { R.id.opendoor_chk, R.id.doorbell_chk, R.id.history_chk,
			R.id.opendoor_tip_chk, R.id.battery_chk, R.id.magnetometer_chk, R.id.dismantle_chk };

	private static CheckBox chk(Activity a, int id) {
		return (CheckBox) a.findViewById(id);
	}

	@Test
	public void usersJob() throws Exception {
		// bob is registered first, so the name typed in the add screen refers to an existing
		// account.
		server.addUser("bob", "654321");
		Activity m = manage(adminOfDoor(), R.id.users_management, UserManagementActivity.class);
		m.findViewById(R.id.rightbtn).performClick();
		Intent add = waitForStarted(m);
		AddOrUpdateUserActivity a = open(AddOrUpdateUserActivity.class, add);
		((EditText) a.findViewById(R.id.username)).setText("bob");
		((EditText) a.findViewById(R.id.nickname)).setText("小明");
		for (int id : CHECKS) {
			chk(a, id).setChecked(true);
		}
		// With every box checked except doorbell, the saved IDs are 1,3,4,6,7,8, so doorbell is ID
		// 2.
		chk(a, R.id.doorbell_chk).setChecked(false);
		a.findViewById(R.id.finish).performClick();
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		JSONObject bob = only("users");
		assertEquals("bob", bob.getString("name"));
		assertEquals("小明", bob.getString("nick"));
		assertEquals("1,3,4,6,7,8", bob.getString("permissionID"));

		// The result is handed back only after the server check. The list must then show the
		// nickname, not the account name.
		shadowOf(m).receiveResult(add, Activity.RESULT_OK, null);
		waitFor(() -> list(m).getCount() == 1 && "小明".equals(rowText(m, 0).getText().toString()));
		// Disabling turns the row red; deleting then empties both the server array and the list.
		menu(m, 0, 1);
		waitFor(() -> !only("users").optBoolean("actived"));
		waitFor(() -> rowText(m, 0).getCurrentTextColor() == 0xffff0000);
		menu(m, 0, 3);
		waitFor(() -> only("users") == null);
		waitFor(() -> list(m).getCount() == 0);
	}

	@Test
	public void editedRightsShowOnThatUsersMainScreen() throws Exception {
		server.addUser("bob", "654321");
		MainActivity main = adminOfDoor();
		// Sets bob's rights on SN1 directly on the server to IDs 2 and 8 (doorbell and dismantle),
		// so the edit screen has rights to load.
		server.grant("SN1", "bob", "2,8");
		Activity m = manage(main, R.id.users_management, UserManagementActivity.class);
		waitFor(() -> list(m).getCount() == 1);
		row(m, 0).getChildAt(0).findViewById(R.id.set).performClick();
		Activity e = open(AddOrUpdateUserActivity.class, waitForStarted(m));
		// the rights are loaded from the server: boxes 2 and 8 only
		waitFor(() -> chk(e, R.id.doorbell_chk).isChecked() && chk(e, R.id.dismantle_chk).isChecked());
		assertFalse(chk(e, R.id.opendoor_chk).isChecked() || chk(e, R.id.history_chk).isChecked());
		assertEquals("bob", ((EditText) e.findViewById(R.id.username)).getText().toString());
		chk(e, R.id.doorbell_chk).setChecked(false);
		chk(e, R.id.dismantle_chk).setChecked(false);
		// Swapping to open-door and history must save as 1,3, by the same box-to-ID mapping that
		// usersJob shows.
		chk(e, R.id.opendoor_chk).setChecked(true);
		chk(e, R.id.history_chk).setChecked(true);
		e.findViewById(R.id.finish).performClick();
		waitFor(e::isFinishing);
		assertEquals("1,3", only("users").getString("permissionID"));

		MainActivity bobs = login("bob", "654321");
		// Gives the main screen's requests time to finish before any visibility is read.
		settle();
		// With open-door and history rights, bob sees the video and record buttons. The hint and
		// the right button with its management menu stay hidden.
		assertEquals(View.VISIBLE, bobs.findViewById(R.id.video).getVisibility());
		assertEquals(View.VISIBLE, bobs.findViewById(R.id.record).getVisibility());
		assertEquals(View.GONE, bobs.findViewById(R.id.hint).getVisibility());
		assertEquals(View.GONE, bobs.findViewById(R.id.rightbtn).getVisibility());
	}

	/** The swipe menu as the code numbers it: 0 line, 1 enable/disable, 2 line, 3 delete. */
	@Test
	public void swipeMenuIndexes() throws Exception {
		Activity m = manage(adminOfDoor(), R.id.card_management, CardManagementActivity.class);
		m.findViewById(R.id.rightbtn).performClick();
		editAndReturn(m, waitForStarted(m), "门卡");
		waitFor(() -> list(m).getCount() == 1);
		ViewGroup items = (ViewGroup) row(m, 0).getChildAt(1);
		// Expected drawables for the four menu entries, compared through the resource each
		// drawable was created from.
		int[] icons = { R.drawable.pub_line, R.drawable.star, R.drawable.pub_line, R.drawable.del };
		assertEquals(icons.length, items.getChildCount());
		for (int i = 0; i < icons.length; i++) {
			assertEquals(icons[i], shadowOf(((ImageView) items.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		// Entries 0 and 2 are separator lines; clicking them must leave the card active.
		menu(m, 0, 0);
		menu(m, 0, 2);
		settle();
		assertTrue(only("cards").getBoolean("actived"));
		menu(m, 0, 1);
		waitFor(() -> !only("cards").optBoolean("actived"));
		// a disabled row shows the "close" icon in place of the star
		waitFor(() -> shadowOf(((ImageView) ((ViewGroup) row(m, 0).getChildAt(1)).getChildAt(1)).getDrawable())
				.getCreatedFromResId() == R.drawable.close);
	}

	/** A note is 1 to 10 characters, for cards and fingerprints alike. */
	@Test
	public void noteLength() throws Exception {
		// Only logs in. The card and fingerprint screens are then opened with an empty intent,
		// which makes them add new entries.
		adminOfDoor();
		for (Class<? extends Activity> screen : new Class[] { AddOrUpdateCardActivity.class,
				AddOrUpdateFingerprintActivity.class }) {
			Activity a = open(screen, new Intent());
			EditText nick = (EditText) a.findViewById(R.id.nickname);
			// A note of spaces only is refused as empty.
			nick.setText("  ");
			a.findViewById(R.id.finish).performClick();
			assertEquals("请输入备注", ShadowToast.getTextOfLatestToast());
			// Eleven characters are refused and ten are accepted. Each character here takes three
			// bytes in UTF-8, so the limit counts characters, not UTF-8 bytes.
			nick.setText("一二三四五六七八九十一");
			a.findViewById(R.id.finish).performClick();
			assertEquals("备注长度在1-10个字符之间！", ShadowToast.getTextOfLatestToast());
			// Lets pending work run, so a screen that had wrongly closed would show up in
			// isFinishing.
			settle();
			assertFalse(a.isFinishing());
			nick.setText("一二三四五六七八九十");
			a.findViewById(R.id.finish).performClick();
			waitFor(a::isFinishing);
		}
		// Each accepted note is stored in its own array: the card's note in cards, the
		// fingerprint's note in fingers.
		assertEquals("一二三四五六七八九十", only("cards").getString("keyNick"));
		assertEquals("一二三四五六七八九十", only("fingers").getString("fingerprintNick"));
	}

	/** Lets the stand-in answer anything sent, then runs what arrived. */
	private static void settle() {
		// The condition is the clock, so the wait always lasts 500 ms, however soon anything
		// arrives.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
	}
}
