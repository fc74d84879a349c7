/*
 * Tests the department and location screen and the settings. Saving needs both spinners set and a
 * valid token. Settings changed through MainActivity's menu are sent to the service, and a change
 * to an e-mail address held by another user is refused as a whole.
 */
package scopo.garmebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.Spinner;

import garmebex.sony.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import scopo.garmebex.AppTestCase;
import scopo.garmebex.WSConnector;

/** Department and location, and the settings. */
public class ProfileTest extends AppTestCase {

	@Test
	public void departmentAndLocationAreSaved() throws Exception {
		register("ann@example.com", "secret");
		LocationActivity activity = Robolectric.setupActivity(LocationActivity.class);

		activity.findViewById(R.id.btnSave).performClick();
		// Neither spinner is chosen yet, so saving gives the missing-fields text.
		assertEquals(text(R.string.error_required_fields_missing), errorShown());

		((Spinner) activity.findViewById(R.id.spCategories)).setSelection(2);
		((Spinner) activity.findViewById(R.id.spLocations)).setSelection(1);
		String token = WSConnector.token;
		// A token the service does not know makes the save fail; the real token is put back
		// afterwards.
		WSConnector.token = "expired";
		ShadowAlertDialog.reset();
		activity.findViewById(R.id.btnSave).performClick();
		assertEquals(text(R.string.error_connecting_to_server), errorShown());
		// On failure the screen stays open so the user can try again.
		assertFalse(activity.isFinishing());

		WSConnector.token = token;
		activity.findViewById(R.id.btnSave).performClick();
		// Success finishes the screen, after the save on the worker thread; the spinner positions
		// 2 and 1 are stored as "2" and "1".
		waitFor(activity::isFinishing);
		assertEquals("2", stub.users.get(0).get("cat"));
		assertEquals("1", stub.users.get(0).get("loc"));
	}

	/** Opens the settings from the main screen's menu, changes the e-mail and name, returns. */
	private void changeSettings(String email) {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ShadowActivity shadow = shadowOf(main);
		shadow.clickMenuItem(R.id.menu_settings);
		// MainActivity starts the settings for a result; this Intent is needed again below to hand
		// the result back.
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent)
				.setup().get();
		((EditTextPreference) settings.findPreference("pref_key_email")).setText(email);
		((EditTextPreference) settings.findPreference("pref_key_name")).setText("Ann Smith");
		// Both preference changes have set RESULT_OK, which finish() keeps as the screen's result.
		settings.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// Delivers the result to MainActivity as if the settings screen had returned, which starts
		// the save to the service.
		shadow.receiveResult(intent, Activity.RESULT_OK, null);
	}

	@Test
	public void changedSettingsReachTheService() throws Exception {
		register("ann@example.com", "secret");
		// A live view of the stub's record, so later changes on the service side can be seen in
		// it.
		Map<String, String> ann = stub.users.get(0);
		changeSettings("ann.smith@example.com");
		// The save runs on a worker thread, so the test waits for the new name to arrive.
		waitFor(() -> "Ann Smith".equals(ann.get("name")));
		assertEquals("ann.smith@example.com", ann.get("email"));
	}

	@Test
	public void anAddressInUseIsRefused() throws Exception {
		register("bob@example.com", "secret");
		register("ann@example.com", "secret");
		changeSettings("bob@example.com");
		// Ann is the stub's second user (index 1), and her new address is already used by Bob.
		assertEquals(text(R.string.error_email_inuse), errorShown());
		// The name changed together with the address is not saved either.
		assertEquals("Ann Lee", stub.users.get(1).get("name"));
	}
}
