/*
 * Drives the bind-code login screen, the change-of-mobile screen, the list of login devices and
 * the countdowns of the code buttons under Robolectric, against the JobTestBase server. Small
 * helpers type into fields, click views and read list rows, and started and through follow a click
 * to the activity it launches after checking its class. Verification codes are read from
 * server.lastCode for the number in use. A countdownTimer started by a test is cancelled by hand
 * once the test no longer needs it.
 */
package net.rentatix.safeDoor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.rentatix.safeDoor.JobTestBase;
import net.rentatix.safeDoor.MainActivity;
import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The screens that came from another version: bind-code login, change of mobile, login devices. */
public class OtherVersionJobsTest extends JobTestBase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static Button codeButton(Activity a) {
		return (Button) a.findViewById(R.id.getvalidatecode);
	}

	private static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	private static int rows(Activity a) {
		// Gives -1 while no adapter is set, so a wait for 0 rows cannot pass before the list has
		// loaded.
		return list(a).getAdapter() == null ? -1 : list(a).getAdapter().getCount();
	}

	/** A row as the swipe menu list shows it: the item view, then the menu. */
	private static ViewGroup row(Activity a, int position) {
		return (ViewGroup) list(a).getAdapter().getView(position, null, list(a));
	}

	private static String rowName(Activity a, int position) {
		// The device name sits in the item view, child 0 of the row.
		return ((TextView) row(a, position).getChildAt(0).findViewById(R.id.device_name)).getText().toString();
	}

	/** Clicks a row of the screen and opens the screen that it starts. */
	private static <T extends Activity> T through(Activity from, int row, Class<T> screen) {
		// Clicks the view with id row and builds the screen it starts, after started has checked
		// the screen's class.
		return open(screen, started(from, row, screen));
	}

	private static Intent started(Activity from, int row, Class<?> screen) {
		click(from, row);
		Intent started = waitForStarted(from);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void bindCodeLoginReachesMainScreen() {
		server.addUser("13800000001", "123456");
		// The screen reads the name, password and registrationID from its intent.
		Intent intent = new Intent().putExtra("name", "13800000001").putExtra("password", "123456")
				.putExtra("registrationID", "reg1");
		ValidateLoginUserActivity screen = open(ValidateLoginUserActivity.class, intent);

		// A missing code fails the format check with no server reply to wait for, so the toast is
		// asserted at once.
		click(screen, R.id.finish);
		assertEquals("验证码格式不正确!", ShadowToast.getTextOfLatestToast());
		// A well-formed but wrong code is refused by the server; the screen stays open and no
		// login is recorded.
		type(screen, R.id.validatecode, "000000");
		click(screen, R.id.finish);
		waitForToast("验证码错误或已失效");
		assertFalse(screen.isFinishing());
		assertFalse(XYApplication.isLogin);

		// Requesting a code disables the button while the countdown runs. The timer is cancelled
		// at once so it does not keep ticking through the rest of the test.
		click(screen, R.id.getvalidatecode);
		waitFor(() -> !codeButton(screen).isEnabled());
		assertEquals("验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast());
		screen.countdownTimer.cancel();

		// The code last sent to this number logs the user in: MainActivity is started, isLogin is
		// set and the name is stored on the application.
		type(screen, R.id.validatecode, server.lastCode("13800000001"));
		click(screen, R.id.finish);
		Intent main = waitForStarted(screen);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(XYApplication.isLogin);
		assertEquals("13800000001", XYApplication.getInstance().userInfo.getName());
		// the "finishActivity" broadcast closes the code screen
		waitFor(screen::isFinishing);
	}

	@Test
	public void changeOfMobile() {
		server.addUser("13800000001", "123456");
		login("13800000001", "123456");
		// Account info is reached from account management. The password row is only checked for
		// the screen it starts.
		AccountInfoActivity info = through(open(AccountManagementActivity.class, new Intent()), R.id.account_info,
				AccountInfoActivity.class);
		started(info, R.id.update_pwd, UpdatePasswordActivity.class);
		UpdateMobileActivity screen = through(info, R.id.update_mobile, UpdateMobileActivity.class);

		// A ten-digit number fails the mobile check locally. A valid number that is already
		// registered is refused by the server, and the button stays enabled for another try.
		type(screen, R.id.mobile, "1390000000");
		click(screen, R.id.getvalidatecode);
		assertEquals("请输入正确手机号码！", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.mobile, "13800000001");
		click(screen, R.id.getvalidatecode);
		waitForToast("该手机号已被注册");
		assertTrue(codeButton(screen).isEnabled());

		// A free number gets a code; finishing before the code is typed is refused.
		type(screen, R.id.mobile, "13900000002");
		click(screen, R.id.getvalidatecode);
		waitFor(() -> !codeButton(screen).isEnabled());
		screen.countdownTimer.cancel();
		click(screen, R.id.finish);
		assertEquals("请输入验证码!", ShadowToast.getTextOfLatestToast());
		// With the right code the number changes: the account is found under the new number and
		// nothing is left under the old one.
		type(screen, R.id.validatecode, server.lastCode("13900000002"));
		click(screen, R.id.finish);
		waitFor(screen::isFinishing);
		assertEquals("手机号修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13900000002", server.user("13900000002").optString("mobile"));
		assertNull(server.user("13800000001"));
	}

	@Test
	public void loginDevicesListedAndOneDeleted() {
		// Three login devices are added for zhang; type 0 is the one shown with the pc_and mark.
		// Two doors are added so the index switch below has somewhere to go.
		server.addUser("zhang", "123456");
		server.addLoginDevice("zhang", 0, "办公电脑");
		server.addLoginDevice("zhang", 1, "旧手机");
		server.addLoginDevice("zhang", 1, "本机");
		server.addDoor("SN1", "zhang", "前门", 2.0);
		server.addDoor("SN2", "zhang", "后门", 2.0);
		login("zhang", "123456");
		AccountManagementActivity account = open(AccountManagementActivity.class, new Intent());
		// With currentDeviceIndex set to 1, switch_device must start MainActivity and put the
		// index back to 0.
		XYApplication.getInstance().currentDeviceIndex = 1;
		started(account, R.id.switch_device, MainActivity.class);
		assertEquals(0, XYApplication.getInstance().currentDeviceIndex);
		LoginUserManagementActivity screen = through(account, R.id.common_device, LoginUserManagementActivity.class);
		waitFor(() -> rows(screen) == 2);

		// the latest login is this device, the others are listed below it
		assertEquals("本机", ((TextView) screen.findViewById(R.id.device_name)).getText().toString());
		// The other two devices are listed in reverse order of adding, and the label tv is shown
		// while the list has rows.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv).getVisibility());
		assertEquals("旧手机", rowName(screen, 0));
		assertEquals("办公电脑", rowName(screen, 1));
		assertEquals(R.drawable.pc_and, shadowOf(row(screen, 1).getChildAt(0).findViewById(R.id.mark)
				.getBackground()).getCreatedFromResId());

		((ViewGroup) row(screen, 1).getChildAt(1)).getChildAt(0).performClick();
		waitFor(() -> rows(screen) == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("旧手机", rowName(screen, 0));

		// A new screen loads the list from the server again, which shows the deletion was saved.
		// Deleting the last row then hides tv.
		LoginUserManagementActivity again = open(LoginUserManagementActivity.class, new Intent());
		waitFor(() -> rows(again) == 1);
		assertEquals("旧手机", rowName(again, 0));
		((ViewGroup) row(again, 0).getChildAt(1)).getChildAt(0).performClick();
		waitFor(() -> rows(again) == 0);
		assertEquals(View.GONE, again.findViewById(R.id.tv).getVisibility());
	}

	@Test
	public void countdownsResetAndStartAgain() {
		// Both code screens run their countdowns at the same time, so each keeps its own timer and
		// counter.
		server.addUser("13800000001", "123456");
		login("13800000001", "123456");
		UpdateMobileActivity update = open(UpdateMobileActivity.class, new Intent());
		ValidateLoginUserActivity validate = open(ValidateLoginUserActivity.class, new Intent());
		type(update, R.id.mobile, "13900000002");
		click(update, R.id.getvalidatecode);
		click(validate, R.id.getvalidatecode);
		waitFor(() -> !codeButton(update).isEnabled() && !codeButton(validate).isEnabled());
		// countdownSeconds is cut to 2 after the countdowns have started. The next tick shows one
		// second left, and the tick after that ends the countdown.
		update.countdownSeconds = 2;
		validate.countdownSeconds = 2;

		waitFor(() -> "剩余1秒".equals(codeButton(update).getText().toString())
				&& "剩余1秒".equals(codeButton(validate).getText().toString()));
		assertFalse(codeButton(update).isEnabled());
		// At the end each screen enables its button again, restores its label, sets
		// countdownSeconds back to 60 and sets its timer to null.
		waitFor(() -> codeButton(update).isEnabled() && codeButton(validate).isEnabled());
		assertEquals("获取验证码", codeButton(update).getText().toString());
		assertEquals("获取验证码", codeButton(validate).getText().toString());
		assertEquals(60, update.countdownSeconds);
		assertEquals(60, validate.countdownSeconds);
		assertNull(update.countdownTimer);
		assertNull(validate.countdownTimer);

		// a new code starts a full countdown again
		click(update, R.id.getvalidatecode);
		waitFor(() -> "剩余59秒".equals(codeButton(update).getText().toString()));
		update.countdownTimer.cancel();
	}
}
