/*
 * Gives every test a fresh ServiceStub. Before each test the app's two base URIs are pointed at
 * the stub's port and WSConnector's login state is cleared. The static helpers let tests wait for
 * work done on worker threads, read the error dialog, and register a user directly through
 * WSConnector.
 */
package scopo.garmebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import service.ServiceStub;

/**
 * Runs the app under Robolectric against the web service stand-in of stubs/, started on a free
 * port for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected ServiceStub stub;

	@Before
	public void startService() throws Exception {
		stub = new ServiceStub(0);
		// Both base URIs must point at the stub, since the app reads them for every service call.
		MyApplication.ServiceBaseUri = "http://localhost:" + stub.port() + "/ws/";
		MyApplication.ServiceBaseUri2 = "http://localhost:" + stub.port() + "/ws2/";
		// WSConnector keeps its state in static fields, so without this a login from an earlier
		// test would carry over.
		WSConnector.logout();
	}

	@After
	public void stopService() {
		stub.stop();
	}

	/** Lets the main looper run until the condition holds: the screens work on worker threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs whatever worker threads have posted to the main looper, such as runOnUiThread
			// work or dialog updates.
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives worker threads time to get on between checks; after 10 seconds
			// the assert fails with "timed out".
			Thread.sleep(10);
		}
	}

	/** Waits for the error dialog (not the progress dialog) and returns its message. */
	public static String errorShown() throws InterruptedException {
		// ProgressDialog is an AlertDialog too, so it has to be excluded. An earlier error dialog
		// still counts as latest until a newer one appears or ShadowAlertDialog.reset() clears it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	public static String text(int id) {
		return MyApplication.context.getString(id);
	}

	/** A registered, logged-in user, as the create-account screen makes one. */
	public static void register(String email, String pass) {
		// Every registered user gets the name "Ann Lee". The ServiceStub keeps users in
		// registration order, so the first registered user is stub.users.get(0).
		assertTrue(WSConnector.Register(email, pass, "Ann Lee").Success);
	}
}
