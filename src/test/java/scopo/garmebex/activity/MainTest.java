/*
 * Tests the main screen: its buttons start the jobs and location screens, sharing all jobs builds
 * a chooser around a text/plain intent, and the exit menu item logs out and returns to the login
 * screen.
 */
package scopo.garmebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import garmebex.sony.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import scopo.garmebex.AppTestCase;
import scopo.garmebex.WSConnector;

public class MainTest extends AppTestCase {

	@Test
	public void buttonsOpenTheirScreensAndShareAllJobs() throws Exception {
		register("ann@example.com", "secret");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The shadow records each started Intent in order, so each getNextStartedActivity() call
		// takes the Intent from the button clicked just before it.
		ShadowActivity shadow = shadowOf(activity);

		activity.findViewById(R.id.btnJobs).performClick();
		assertEquals(JobsActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btnLocation).performClick();
		assertEquals(LocationActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());

		// The chooser wraps the share intent, which is read back through EXTRA_INTENT.
		activity.findViewById(R.id.btnShareAll).performClick();
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Example Company is hiring", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The link ends with the logged-in user's id.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
				"Open jobs at Example Company: \nhttp://localhost:8642/en/jobs/1/" + WSConnector.userId));
	}

	@Test
	public void exitLogsOutToTheLoginScreen() throws Exception {
		register("ann@example.com", "secret");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		// Exit must clear userId, remove the stored "Username", start the login screen and finish
		// this screen; each is checked below.
		shadowOf(activity).clickMenuItem(R.id.menu_exit);

		assertEquals(0, WSConnector.userId);
		assertFalse(activity.getSharedPreferences("AuthenticateUser", Context.MODE_PRIVATE)
				.contains("Username"));
		assertEquals(LoginFacebookActivity_OLD.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
