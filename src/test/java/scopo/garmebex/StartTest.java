/*
 * Checks how the app starts: launch() finds the manifest's launcher screen and drives it through
 * creation. The test confirms the configured service URIs and organisation id, and that the login
 * screen with both buttons is shown. It does not extend AppTestCase, so no stub runs and the fresh
 * preferences hold no stored login.
 */
package scopo.garmebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import garmebex.sony.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import scopo.garmebex.activity.LoginFacebookActivity_OLD;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The activity that the manifest's MAIN/LAUNCHER intent names, created and shown. */
	public static Activity launch() throws ClassNotFoundException {
		// Reads the MAIN/LAUNCHER entry through the package manager, so the test follows the
		// manifest rather than naming a class.
		Intent intent = MyApplication.context.getPackageManager()
				.getLaunchIntentForPackage(MyApplication.context.getPackageName());
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() takes the screen through create, start and resume and makes it visible.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void appStartsOnTheLoginScreen() throws Exception {
		// AppStart starts its ServiceStub on this same port 8642.
		assertEquals("http://localhost:8642/ws/", MyApplication.ServiceBaseUri);
		assertEquals("http://localhost:8642/ws2/", MyApplication.ServiceBaseUri2);
		assertEquals(1, MyApplication.OrganisationID);

		Activity activity = launch();
		assertTrue(activity instanceof LoginFacebookActivity_OLD);
		assertTrue(activity.findViewById(R.id.btnLoginEmail).isShown());
		assertTrue(activity.findViewById(R.id.btnLoginFacebook).isShown());
	}
}
