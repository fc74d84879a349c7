/*
 * Signs a user in with an email local part, a domain chosen from a spinner and a password, or
 * opens account creation. Login rejects empty fields at once, then calls the login service on a
 * background thread. Success moves to MainActivity through the UI thread, and failure shows the
 * wrong-login message.
 */
package scopo.garmebex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.view.MenuItem;

import garmebex.sony.R;

import scopo.garmebex.MyActivity;
import scopo.garmebex.WSConnector;

public class LoginEmailActivity extends MyActivity {

	EditText etEmail;
	EditText etPassword;
	Spinner spDomain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login_email);

		etEmail = (EditText) findViewById(R.id.etEmail);
		etPassword = (EditText) findViewById(R.id.etPassword);
		spDomain = (Spinner) findViewById(R.id.spDomain);

		findViewById(R.id.btnCreateAccount).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LoadCreateAccountActivity();
					}
				});

		findViewById(R.id.btnLogin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Login();
					}
				});
	}

	private void Login() {

		// Only emptiness is checked here, and an empty field gets the same message as a rejected
		// login.
		if (etEmail.getText().length() <= 0 || etPassword.getText().length() <= 0) {
			showError(Html.fromHtml(getString(R.string.error_wrong_login))
					.toString());
			return;
		}

		final MyActivity activity = this;
		Thread timer = new Thread() {
			public void run() {

				showProgressDialog();

				String userEmail = etEmail.getText().toString() + "@" + spDomain.getSelectedItem().toString().toLowerCase();
				WSConnector.Result res = WSConnector.Login(userEmail,
						etPassword.getText().toString());
				if (res.Success) { // LOGGED IN
					// The move to MainActivity touches the UI, so it is posted from this worker
					// thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(activity,
									MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
					
				} else { // WRONG LOGIN
					showError(Html.fromHtml(
							getString(R.string.error_wrong_login))
							.toString());
				}

				// Runs after both branches, so the dialog is hidden whether or not the login
				// succeeded.
				hideProgressDialog();
			}
		};
		timer.start();
	}

	protected void LoadCreateAccountActivity() {
		Intent intent = new Intent(this, CreateAccountActivity.class);
		// CLEAR_TOP finishes any activities above an existing CreateAccountActivity in the back
		// stack rather than stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.closeActivity();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
