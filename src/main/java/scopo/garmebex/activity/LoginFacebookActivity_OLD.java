/*
 * Runs the login screen. onCreate wires the e-mail and Facebook buttons, then tries the
 * credentials kept from an earlier login. Each login path builds a LoginThread whose login() makes
 * one blocking WSConnector call; run() shows progress, calls it, and either starts MainActivity on
 * the UI thread or shows that path's error text. Facebook sign-in goes through the SDK session,
 * which needs the activity result forwarded in onActivityResult before the profile request can
 * run.
 */
package scopo.garmebex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import garmebex.sony.R;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import scopo.garmebex.BasicHelper;
import scopo.garmebex.MyActivity;
import scopo.garmebex.ProtectedData;
import scopo.garmebex.WSConnector;

/**
 * Login screen and launcher. Stored credentials log in at once; otherwise the user logs in with
 * e-mail or with Facebook. Success opens MainActivity.
 */
public class LoginFacebookActivity_OLD extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login_facebook);

		findViewById(R.id.btnLoginEmail).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(LoginFacebookActivity_OLD.this,
								LoginEmailActivity.class));
					}
				});

		findViewById(R.id.btnLoginFacebook).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openFacebookSession();
					}
				});

		// Runs after both buttons are wired, so the stored login works on its own thread while the
		// screen is already set up; with nothing stored it returns at once.
		loginWithStoredCredentials();
	}

	private void loginWithStoredCredentials() {
		// The credentials that WSConnector.initLoginData stores, encrypted.
		SharedPreferences pref = getSharedPreferences("AuthenticateUser", MODE_PRIVATE);
		// No "Username" key means no earlier login was kept, so the user chooses a login method.
		if (!pref.contains("Username"))
			return;

		final String username;
		final String password;
		try {
			username = ProtectedData.Decrypt(pref.getString("Username", ""));
			password = ProtectedData.Decrypt(pref.getString("Password", ""));
			WSConnector.token = ProtectedData.Decrypt(pref.getString("Token", ""));
		} catch (GeneralSecurityException e) {
			BasicHelper.MyLog.Write(e);
			return;
		}

		// A refused stored login shows the wrong-login text; the Facebook path uses the connection
		// error text instead.
		new LoginThread(R.string.error_wrong_login) {
			WSConnector.Result login() {
				return WSConnector.Login(username, password);
			}
		}.start();
	}

	private void openFacebookSession() {
		Session.openActiveSession(this, true, Arrays.asList("email"),
				new Session.StatusCallback() {
					@Override
					public void call(final Session session, SessionState state,
							Exception exception) {
						// The callback also fires for states other than open, and only an open
						// session has the token that the profile request needs.
						if (!session.isOpened())
							return;
						Request.newMeRequest(session, new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user, Response response) {
								// user is null when the profile request fails, and then no login
								// starts.
								if (user != null)
									LoginFacebook((String) user.getProperty("email"),
											user.getName(), user.getId(),
											session.getAccessToken());
							}
						}).executeAsync();
					}
				});
	}

	/**
	 * What follows Facebook's sign-in: the service logs in the Facebook user.
	 */
	void LoginFacebook(final String email, final String name, final String fbid,
			final String accessToken) {
		new LoginThread(R.string.error_connecting_to_server) {
			WSConnector.Result login() {
				return WSConnector.LoginFacebook(email, name, fbid, accessToken);
			}
		}.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		// Hands the sign-in result back to the SDK session so that the session opened by
		// openActiveSession can finish opening.
		if (session != null)
			session.onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Logs in on a worker thread behind the progress dialog, then opens MainActivity or shows the
	 * error.
	 */
	private abstract class LoginThread extends Thread {
		/**
		 * String resource id shown when login() reports no success.
		 */
		private final int error;

		LoginThread(int error) {
			this.error = error;
		}

		abstract WSConnector.Result login();

		public void run() {
			showProgressDialog();

			// login() runs on this worker thread because it waits for the network; only the start
			// of MainActivity is posted to the UI thread.
			if (login().Success) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(LoginFacebookActivity_OLD.this,
								MainActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP removes screens above an existing MainActivity
						// in the task instead of stacking another one on top.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
			} else {
				// The resource text may hold HTML markup; fromHtml(...).toString() turns it into
				// plain text for the dialog.
				showError(Html.fromHtml(getString(error)).toString());
			}

			// Reached after both branches, so the progress dialog is hidden whether the login
			// worked or not.
			hideProgressDialog();
		}
	}
}
