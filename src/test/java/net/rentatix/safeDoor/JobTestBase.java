package net.rentatix.safeDoor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import net.rentatix.safeDoor.activities.LoginActivity;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stub.VendorServer;

/**
 * Shared by the jobs' tests: the stand-in server on loopback, the app pointed at it through its
 * own server setting, and waits on the main looper for the server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	protected VendorServer server;

	@Before
	public void startServer() {
		server = VendorServer.start();
		// Points the app at the local server for each test.
		PCApi.IP = "127.0.0.1";
		PCApi.PORT = String.valueOf(server.port());
		PCApi.baseUrl = server.baseUrl();
		// These static fields outlive a test, so they are reset here.
		XYApplication.activityList.clear();
		XYApplication.isLogin = false;
		XYApplication.saveUsername = true;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the condition holds, for 10 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Server answers come from other threads and are posted to the main looper, which runs
			// here only when idled.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, which ends the loop.
				fail("timed out waiting on the main looper");
			}
			try {
				// A short pause lets answers arrive before the next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the next screen that the activity starts, and returns its intent. */
	public static Intent waitForStarted(Activity activity) {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so the one found is kept. The
		// lambda can write it only through an array.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Starts the screen as the program would, from the given intent. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup runs the screen through create, start and resume.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Logs in through the login screen and returns the main screen that it opens. */
	public static MainActivity login(String name, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		Intent main = waitForStarted(login);
		// The login must start an explicit screen, not an implicit intent.
		assertNotNull(main.getComponent());
		return open(MainActivity.class, main);
	}
}
