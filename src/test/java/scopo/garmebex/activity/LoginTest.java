/*
 * Tests the login paths against the ServiceStub: e-mail login with wrong and right passwords,
 * account creation with its checks, a stored login when the launcher starts, and the Facebook path
 * after the SDK's sign-in. Success is seen as MainActivity being started; failure is read with
 * errorShown().
 */
package scopo.garmebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import garmebex.sony.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import scopo.garmebex.AppTestCase;
import scopo.garmebex.ProtectedData;
import scopo.garmebex.WSConnector;

public class LoginTest extends AppTestCase {

	@Test
	public void emailLogin() throws Exception {
		// The space, '/', '?' and '#' have meaning in a URL, so the later login succeeds only if
		// the password reaches the service unchanged.
		String pass = "my se/cret?#1";
		register("ann@example.com", pass);
		// Registering logs the user in, so logging out makes the screen do the login itself.
		WSConnector.logout();
		LoginEmailActivity activity = Robolectric.setupActivity(LoginEmailActivity.class);

		activity.findViewById(R.id.btnLogin).performClick();
		// Empty fields also get the wrong-login text.
		assertEquals(text(R.string.error_wrong_login), errorShown());

		// Without the reset, errorShown() would at once return the dialog left from the first
		// attempt.
		ShadowAlertDialog.reset();
		((EditText) activity.findViewById(R.id.etEmail)).setText("ann");
		((EditText) activity.findViewById(R.id.etPassword)).setText("wrong");
		activity.findViewById(R.id.btnLogin).performClick();
		assertEquals(text(R.string.error_wrong_login), errorShown());
		// The short name "ann" with the wrong password is refused; the same name with the right
		// password logs in below.
		assertFalse(WSConnector.isLoggedIn());

		((EditText) activity.findViewById(R.id.etPassword)).setText(pass);
		activity.findViewById(R.id.btnLogin).performClick();
		// MainActivity starts from the worker thread's posted runnable, so the test waits for it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("Ann Lee", prefs.getString("pref_key_name", ""));
		assertEquals("ann@example.com", prefs.getString("pref_key_email", ""));
		SharedPreferences stored = activity.getSharedPreferences("AuthenticateUser",
				Context.MODE_PRIVATE);
		// The stored password is encrypted: its text does not contain the plain password, and
		// ProtectedData decrypts it back to the exact value.
		assertFalse(stored.getString("Password", "").contains("se/cret"));
		assertEquals(pass, ProtectedData.Decrypt(stored.getString("Password", "")));
	}

	@Test
	public void createAccount() throws Exception {
		register("taken@example.com", "secret");
		CreateAccountActivity activity = Robolectric.setupActivity(CreateAccountActivity.class);
		((EditText) activity.findViewById(R.id.etEmail)).setText("bob");
		activity.findViewById(R.id.btnCreateAccount).performClick();
		// Only the e-mail is filled in, so the missing-fields check fires first.
		assertEquals(text(R.string.error_required_fields_missing), errorShown());

		((EditText) activity.findViewById(R.id.etFirstName)).setText("Bob");
		((EditText) activity.findViewById(R.id.etLastName)).setText("Ray");
		((EditText) activity.findViewById(R.id.etPassword)).setText("pw");
		((EditText) activity.findViewById(R.id.etEmail)).setText("bob ray");
		activity.findViewById(R.id.btnCreateAccount).performClick();
		// "bob ray" fails the address pattern because of the space.
		assertEquals(text(R.string.error_email_invalid), errorShown());

		ShadowAlertDialog.reset();
		((EditText) activity.findViewById(R.id.etEmail)).setText("taken");
		activity.findViewById(R.id.btnCreateAccount).performClick();
		// The service refuses the address already in use, and the screen shows the connection
		// error text.
		assertEquals(text(R.string.error_connecting_to_server), errorShown());

		((EditText) activity.findViewById(R.id.etEmail)).setText("bob");
		activity.findViewById(R.id.btnLoginFacebook).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("bob@example.com", stub.users.get(1).get("email"));
		assertEquals("Bob Ray", stub.users.get(1).get("name"));
	}

	@Test
	public void storedCredentialsLogInAtStart() throws Exception {
		register("ann@example.com", "secret");
		// Ends the login in memory while keeping the encrypted credentials stored by register.
		WSConnector.userId = 0;
		LoginFacebookActivity_OLD activity = Robolectric.setupActivity(LoginFacebookActivity_OLD.class);
		// The launcher logs in by itself from the stored values and starts MainActivity.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(WSConnector.isLoggedIn());
	}

	@Test
	public void loginScreenButtonsAndFacebookLogin() throws Exception {
		LoginFacebookActivity_OLD activity = Robolectric.setupActivity(LoginFacebookActivity_OLD.class);
		activity.findViewById(R.id.btnLoginEmail).performClick();
		assertEquals(LoginEmailActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Facebook's own sign-in needs its servers; what follows it runs against the stand-in.
		activity.LoginFacebook("fay@example.com", "Fay Day", "9001", "fb-token");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// No one registered in this test, so the Facebook user is the stub's first user, with the
		// given Facebook id and name.
		assertEquals("9001", stub.users.get(0).get("fbid"));
		assertEquals("Fay Day", WSConnector.empName);
	}
}
