/*
 * Walks the account screens the way a user would, under Robolectric: each test opens an activity,
 * types into views by id, clicks, lets the main looper run, then checks toasts, started intents,
 * static app state and the records held by the inherited server object. Screens are chained with
 * follow, which takes the next intent a screen started, checks its target class and opens that
 * class with it. clickOn returns its activity, so a click can be nested inside that call.
 * Asynchronous replies are awaited through waitFor and waitForStarted from the base class.
 */
package net.rentatix.safeDoor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import net.rentatix.safeDoor.JobTestBase;
import net.rentatix.safeDoor.MainActivity;
import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.SharedPreferencesTools;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5 and 17: start, register, log in, server address, forgotten password and answer, change password. */
public class AccountJobsTest extends JobTestBase {
	/**
	 * An eleven-digit number starting with 1; the ten-digit numbers used in the validation test
	 * are refused before any request.
	 */
	private static final String MOBILE = "13800000001";

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling after the click lets handlers it posted run before the caller asserts; replies
		// from the server may still need waitFor.
		ShadowLooper.idleMainLooper();
	}

	private static String toast() {
		// Null when no toast has been shown yet, which is why the waitFor lambdas call equals on
		// the expected literal rather than on this.
		return ShadowToast.getTextOfLatestToast();
	}

	private static <T extends Activity> T follow(Activity from, Class<T> to) {
		Intent next = waitForStarted(from);
		// Fails the test if the screen started anything other than the expected class.
		assertEquals(to.getName(), next.getComponent().getClassName());
		return open(to, next);
	}

	private static <T extends Activity> T clickOn(T a, int id) {
		click(a, id);
		return a;
	}

	private static PopupWindow popup() {
		// The application's most recent popup window, or null when none has been shown.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static LoginActivity loginScreen() {
		return open(LoginActivity.class, new Intent());
	}

	@Test
	public void startShowsARandomHintForTwoSeconds() throws Exception {
		LoginActivity login = loginScreen();
		TextView hint = login.findViewById(R.id.hint);
		// The whole asset is read as UTF-8, so the check below matches the hint's exact element
		// text.
		String hints = new String(login.getAssets().open("hints.xml").readAllBytes(), "UTF-8");
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertTrue(hints.contains("<hint>" + hint.getText() + "</hint>"));
		// Moves the looper clock on by two seconds, running the delayed step that hides the hint.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, hint.getVisibility());
	}

	@Test
	public void registerCreatesTheAccount() {
		RegistActivity regist = follow(clickOn(loginScreen(), R.id.regist), RegistActivity.class);
		Button code = regist.findViewById(R.id.getvalidatecode);
		type(regist, R.id.mobile, MOBILE);
		click(regist, R.id.getvalidatecode);
		// The code request is asynchronous; the countdown text appears once it returns, and the
		// button stays disabled while counting.
		waitFor(() -> code.getText().toString().equals("剩余59秒"));
		assertFalse(code.isEnabled());
		// the security question popup, filled from the server
		click(regist, R.id.safe_problem);
		waitFor(() -> popup() != null);
		PopupWindow pop = popup();
		ListView list = pop.getContentView().findViewById(R.id.lv_question_list);
		// Five questions come from the server; picking position 2 closes the popup and copies that
		// question into the field.
		assertEquals(5, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		assertFalse(pop.isShowing());
		assertEquals("您的出生地是？", ((TextView) regist.findViewById(R.id.safe_problem)).getText().toString());
		type(regist, R.id.password, "secret1");
		type(regist, R.id.confirm_password, "secret1");
		type(regist, R.id.email, "a@b.cn");
		type(regist, R.id.answer, "上海");
		// The code the server holds as last issued for this number.
		type(regist, R.id.validatecode, server.lastCode(MOBILE));
		agreement(regist, R.id.agree_btn);
		assertTrue(((CheckBox) regist.findViewById(R.id.accept_agreement)).isChecked());
		click(regist, R.id.regist);
		// The screen finishes only after a successful registration, so the toast and the server
		// record are checked afterwards.
		waitFor(regist::isFinishing);
		assertEquals("注册成功", toast());
		assertTrue(server.passwordIs(MOBILE, "secret1"));
		assertEquals("a@b.cn", server.user(MOBILE).optString("email"));
	}

	/** Ticks the agreement box, answers on the agreement screen with the button, and hands its result back. */
	private static void agreement(RegistActivity regist, int button) {
		// Clicking the box starts the agreement screen for a result; the test opens it with that
		// very intent, so the receiveResult call below matches the request.
		click(regist, R.id.accept_agreement);
		Intent intent = shadowOf(regist).getNextStartedActivityForResult().intent;
		AgreementForRegistActivity screen = open(AgreementForRegistActivity.class, intent);
		TextView content = screen.findViewById(R.id.agreement_content);
		// The agreement text arrives asynchronously, so the button is pressed only once it is
		// shown.
		waitFor(() -> content.getText().toString().contains("本协议"));
		click(screen, button);
		assertTrue(screen.isFinishing());
		// Both the accept and the reject button finish with code 1 in the two callers, so the code
		// alone does not tell which button was pressed.
		assertEquals(1, shadowOf(screen).getResultCode());
		shadowOf(regist).receiveResult(intent, 1, shadowOf(screen).getResultIntent());
	}

	@Test
	public void registerChecksTheFieldsInOrderAndSendsNothingUntilAllPass() {
		RegistActivity regist = open(RegistActivity.class, new Intent());
		// Each row types a value into a field, clicks register and expects one toast. Every row
		// clears the complaint of the row before it, so the next check in line surfaces and the
		// order is proven. An id of 0 means nothing is typed. For example, a five- and a
		// seventeen-character password both give the length toast, while six characters move on to
		// the confirmation check.
		Object[][] steps = { { 0, "", "请输入用户名！" }, { R.id.mobile, "2380000000", "请输入正确手机号码！" },
				{ R.id.mobile, MOBILE, "请输入密码！" }, { R.id.password, "12345", "密码长度应为6-16位" },
				{ R.id.password, "12345678901234567", "密码长度应为6-16位" },
				{ R.id.password, "123456", "两次密码不一致！" }, { R.id.confirm_password, "123456", "请输入邮箱！" },
				{ R.id.email, "a@b", "请输入正确的邮箱！" }, { R.id.email, "a@b.cn", "请选择安全问题！" },
				{ R.id.safe_problem, "您的出生地是？", "请输入问题答案！" }, { R.id.answer, "上海", "请输入验证码!" },
				{ R.id.validatecode, "123456", "您不同意该协议，无法完成注册！" } };
		for (Object[] step : steps) {
			if ((Integer) step[0] != 0) {
				type(regist, (Integer) step[0], (String) step[1]);
			}
			click(regist, R.id.regist);
			assertEquals(step[2], toast());
		}
		// refusing the agreement leaves the box unticked
		agreement(regist, R.id.reject_btn);
		assertFalse(((CheckBox) regist.findViewById(R.id.accept_agreement)).isChecked());
		// a bad mobile asks for no code either
		type(regist, R.id.mobile, "1380000000");
		click(regist, R.id.getvalidatecode);
		assertEquals("请输入正确手机号码！", toast());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// Twelve rows plus the bad-mobile click give thirteen toasts; after another half second
		// none has been added, and the server holds no such user.
		assertEquals(steps.length + 1, ShadowToast.shownToastCount());
		assertNull(server.user(MOBILE));
	}

	@Test
	public void loginOpensTheMainScreenWithTheUsersDoors() {
		server.addUser("alice", "secret1");
		server.addDoor("SN0001", "alice", "前门", 1.0);
		LoginActivity login = loginScreen();
		// An empty username is refused on the screen itself: one toast, and no screen is started
		// even after half a second.
		click(login, R.id.login);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("用户名不能为空！", toast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(shadowOf(login).getNextStartedActivity());

		MainActivity main = login("alice", "secret1");
		assertNotNull(main);
		XYApplication app = XYApplication.getInstance();
		// The login fills the application's device list and user info from the server; the door
		// added above is the only door.
		assertEquals(1, app.devices.size());
		assertEquals("SN0001", app.devices.get(0).getSn());
		assertEquals("alice", app.userInfo.getName());
	}

	@Test
	public void loginShowsTheServersRefusalRemembersTheNameFetchesTheHeadAndLeavesOnDoubleBack() throws Exception {
		server.addUser("bob", "secret1");
		// Static flag, set so that the successful login below keeps the username for the next
		// login screen.
		XYApplication.saveUsername = true;
		LoginActivity login = loginScreen();
		type(login, R.id.username, "bob");
		type(login, R.id.password, "wrong12");
		click(login, R.id.login);
		// A wrong password is refused by the server and shown as a toast; waitFor covers the
		// asynchronous reply.
		waitFor(() -> "用户名或密码错误".equals(toast()));
		// a head picture on the account is downloaded at the next log in
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "h.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		login("bob", "secret1");
		RequestParams upload = new RequestParams();
		upload.put("file", png);
		// One-element array, so the anonymous handler can set a flag that the waitFor lambda
		// reads.
		boolean[] done = new boolean[1];
		PCApi.updateHeadImg(login, upload, new JsonHttpResponseHandler(login) {
			@Override
			public void onFinish() {
				done[0] = true;
			}
		});
		waitFor(() -> done[0]);
		login = loginScreen();
		// The name was kept from the earlier login; unticking the box on the next line stops it
		// being kept after this one.
		assertEquals("bob", ((TextView) login.findViewById(R.id.username)).getText().toString());
		((CheckBox) login.findViewById(R.id.save_username)).setChecked(false);
		type(login, R.id.password, "secret1");
		click(login, R.id.login);
		waitForStarted(login);
		SharedPreferencesTools spt = new SharedPreferencesTools(login);
		// The login downloaded the head picture to a non-empty file and stored the user's picture
		// path as the server has it.
		assertTrue(new File(spt.readSharedPreferencesString("head_path")).length() > 0);
		assertEquals(server.user("bob").optString("faceImg"), spt.readSharedPreferencesString("default_head_img_path"));
		// not remembered now
		login = loginScreen();
		assertEquals("", ((TextView) login.findViewById(R.id.username)).getText().toString());
		// The same event is sent twice with no clock change between: the first press only shows a
		// toast, the second finishes the screen.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", toast());
		assertFalse(login.isFinishing());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(login.isFinishing());
	}

	/**
	 * The clock moves by apartMs before each tap, so five taps 100 ms apart put 400 ms between the
	 * first and the last.
	 */
	private static void tapLogo(LoginActivity login, int times, long apartMs) {
		for (int i = 0; i < times; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(apartMs));
			click(login, R.id.changeip);
		}
	}

	@Test
	public void fiveQuickTapsOnTheLogoSetTheServerAddress() {
		// Kept for comparison: baseUrl is first set to another address, so the equality below
		// proves that the save rewrote it.
		String real = server.baseUrl();
		PCApi.baseUrl = "http://10.0.0.1:80";
		LoginActivity login = loginScreen();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		tapLogo(login, 5, 100);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button leads to the IP and port form, the negative one further down to the
		// host form.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ChangeIpActivity ip = follow(login, ChangeIpActivity.class);
		assertEquals("127.0.0.1", ((TextView) ip.findViewById(R.id.ip)).getText().toString());
		type(ip, R.id.port, String.valueOf(server.port()));
		type(ip, R.id.vedioport, "7001");
		// After saving, the base URL equals the server's own and the video port sits in a static
		// field.
		click(ip, R.id.save);
		assertEquals(real, PCApi.baseUrl);
		assertEquals("7001", VideoMonitorActivity.videoSocketPort);
		assertTrue(ip.isFinishing());

		PCApi.baseUrl = "http://10.0.0.1:80";
		// Two more seconds pass before the second series of taps.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		tapLogo(login, 5, 100);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		RealmActivity realm = follow(login, RealmActivity.class);
		// This form takes host and port as one string.
		type(realm, R.id.realm, "127.0.0.1:" + server.port());
		click(realm, R.id.save);
		assertEquals(real, PCApi.baseUrl);
		assertEquals("设置成功", toast());
	}

	@Test
	public void theLogoAsksOnlyWhenFiveTapsFallWithinOneSecond() {
		LoginActivity login = loginScreen();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		// Taps at 300, 600, 900, 1200 and 1500 ms span 1200 ms, which is over one second, so no
		// dialog appears.
		tapLogo(login, 5, 300);
		assertNull(ShadowAlertDialog.getLatestDialog());
		// A sixth tap at 1500 ms leaves the last five between 600 and 1500 ms, that is 900 ms, and
		// the dialog shows.
		tapLogo(login, 1, 0);
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	/** The first step of a forgotten password, from the login screen to the question screen. */
	private ForgetPasswordActivity1 forgotten() {
		// An account with the security question at index 1 and its answer; the walk below reaches
		// the question screen through the code check.
		server.addUser(MOBILE, "oldpass1");
		server.setSecurity(MOBILE, "c@d.cn", 1, "张三");
		ForgetPasswordActivity first = follow(clickOn(loginScreen(), R.id.forget_password), ForgetPasswordActivity.class);
		type(first, R.id.username, MOBILE);
		type(first, R.id.phonenum, MOBILE);
		click(first, R.id.getvalidatecode);
		// The button turns disabled once the code request has returned, so the code can then be
		// read from the server.
		waitFor(() -> !first.findViewById(R.id.getvalidatecode).isEnabled());
		type(first, R.id.validatecode, server.lastCode(MOBILE));
		click(first, R.id.next);
		ForgetPasswordActivity1 second = follow(first, ForgetPasswordActivity1.class);
		assertEquals("您母亲的姓名是？", ((TextView) second.findViewById(R.id.question)).getText().toString());
		return second;
	}

	@Test
	public void forgottenPasswordIsResetThroughTheQuestion() {
		ForgetPasswordActivity1 second = forgotten();
		type(second, R.id.answer, "李四");
		click(second, R.id.next);
		// A wrong answer is refused by the server; the right one opens the new-password screen.
		waitFor(() -> "密保答案错误".equals(toast()));
		type(second, R.id.answer, "张三");
		click(second, R.id.next);
		ForgetPasswordActivity2 third = follow(second, ForgetPasswordActivity2.class);
		type(third, R.id.new_password, "newpass1");
		type(third, R.id.confirm_password, "newpass2");
		click(third, R.id.finish);
		// The mismatch is caught on the screen itself, so no wait is needed.
		assertEquals("两次密码不一致！", toast());
		type(third, R.id.confirm_password, "newpass1");
		click(third, R.id.finish);
		waitFor(() -> "密码修改成功".equals(toast()));
		Intent back = waitForStarted(third);
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		// Returns to the login screen with an int extra tag of 1.
		assertEquals(1, back.getIntExtra("tag", 0));
		assertTrue(server.passwordIs(MOBILE, "newpass1"));

		// a refusal or a lost connection closes the waiting dialog, with a tip
		ForgetPasswordActivity2 again = open(ForgetPasswordActivity2.class, new Intent());
		type(again, R.id.new_password, "newpass3");
		type(again, R.id.confirm_password, "newpass3");
		// This screen was opened directly, skipping the question step; the server refuses, and the
		// waiting dialog must close.
		click(again, R.id.finish);
		waitFor(() -> "请先回答密保问题".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With the server stopped the same click cannot connect; the waiting dialog must still
		// close.
		server.stop();
		click(again, R.id.finish);
		waitFor(() -> "请检查网络状态是否可用！".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ForgetPasswordActivity first = open(ForgetPasswordActivity.class, new Intent());
		type(first, R.id.username, MOBILE);
		type(first, R.id.phonenum, MOBILE);
		type(first, R.id.validatecode, "123456");
		// The expected text is already the latest toast, so only a rise in the count shows that a
		// new one appeared.
		int shown = ShadowToast.shownToastCount();
		click(first, R.id.next);
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		assertEquals("请检查网络状态是否可用！", toast());
	}

	@Test
	public void forgottenAnswerIsMailedAndThenAnswers() {
		ForgetPasswordActivity1 second = forgotten();
		ForgetAnswerActivity answer = follow(clickOn(second, R.id.forget_answer), ForgetAnswerActivity.class);
		type(answer, R.id.email, "c@d");
		click(answer, R.id.finish);
		assertEquals("请输入正确的邮箱！", toast());
		type(answer, R.id.email, "c@d.cn");
		click(answer, R.id.finish);
		PopupWindow pop = popup();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.confirm).performClick();
		// The popup closes asynchronously after confirming, and only then is the toast checked.
		waitFor(() -> !pop.isShowing());
		assertEquals("新的密保答案已发送到您的邮箱", toast());
		// The new answer is the last code the server holds for the mail address, typed into the
		// question screen that is still open.
		type(second, R.id.answer, server.lastCode("c@d.cn"));
		click(second, R.id.next);
		follow(second, ForgetPasswordActivity2.class);
	}

	@Test
	public void changedPasswordIsTheOneToLogInWith() {
		server.addUser("carol", "secret1");
		MainActivity main = login("carol", "secret1");
		// Opens the side menu first, then clicks its item.
		main.toggleMenu(null);
		click(main, R.id.change_password);
		UpdatePasswordActivity update = follow(main, UpdatePasswordActivity.class);
		type(update, R.id.oldPassword, "secret1");
		type(update, R.id.newPassword, "secret2");
		type(update, R.id.confirmPassword, "secret3");
		click(update, R.id.finish);
		assertEquals("两次输入不一致", toast());
		type(update, R.id.confirmPassword, "secret2");
		click(update, R.id.finish);
		// Success starts the login screen and finishes this one; afterwards the old password fails
		// and the new one logs in.
		Intent back = waitForStarted(update);
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(update.isFinishing());
		assertFalse(server.passwordIs("carol", "secret1"));
		assertNotNull(login("carol", "secret2"));
	}
}
