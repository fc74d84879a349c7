/*
 * Collects a new user's first and last name, email local part, email domain and password, then
 * registers the account and opens the main screen on success. Register first checks the fields and
 * stops with a single error message when a check fails. Otherwise it calls the service on a
 * background thread and posts the move to MainActivity back to the UI thread. A failed call shows
 * a server connection error instead.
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

import scopo.garmebex.BasicHelper;
import scopo.garmebex.MyActivity;
import scopo.garmebex.WSConnector;

public class CreateAccountActivity extends MyActivity {

	EditText etFirstName;
	EditText etLastName;
	EditText etEmail;
	EditText etPassword;
	Spinner spDomain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_account);

		// //////////////////////////////////////
		// SETUP ACTION BAR
		actionBar.setDisplayHomeAsUpEnabled(true);
		// //////////////////////////////////////

		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etLastName = (EditText) findViewById(R.id.etLastName);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etPassword = (EditText) findViewById(R.id.etPassword);
		spDomain = (Spinner) findViewById(R.id.spDomain);

		// This button runs the same Register() as btnCreateAccount.
		findViewById(R.id.btnLoginFacebook).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Register();
					}
				});

		findViewById(R.id.btnCreateAccount).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Register();
					}
				});
	}

	private void Register() {

		final String userEmail = etEmail.getText().toString() + "@"
				+ spDomain.getSelectedItem().toString().toLowerCase();

		// Any empty field or an invalid full address fails; the inner test only chooses which
		// message is shown.
		if (etEmail.getText().length() <= 0 || etPassword.getText().length() <= 0
				|| etFirstName.getText().length() <= 0
				|| etLastName.getText().length() <= 0
				|| !BasicHelper.Validation.isValidEmail(userEmail)) {
			// The invalid-address message needs a typed local part; with it empty, the
			// missing-fields message wins even though "@domain" alone is also invalid.
			if (etEmail.getText().length() > 0
					&& !BasicHelper.Validation.isValidEmail(userEmail)) {
				showError(Html.fromHtml(
						getString(R.string.error_email_invalid)).toString());
			} else {
				showError(Html.fromHtml(
						getString(R.string.error_required_fields_missing))
						.toString());
			}
			return;
		}

		final MyActivity activity = this;
		Thread timer = new Thread() {
			public void run() {

				showProgressDialog();
				
				// The display name sent is first and last name joined by one space, e.g. "Ann" and
				// "Lee" give "Ann Lee".
				WSConnector.Result res = WSConnector.Register(
						userEmail,
						etPassword.getText().toString(),
						etFirstName.getText().toString() + " "
								+ etLastName.getText().toString());
				if (res.Success) {

					// Starting the next activity is posted to the UI thread because this code runs
					// on the worker thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(activity,
									MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});

				} else {
					showError(Html.fromHtml(
							getString(R.string.error_connecting_to_server))
							.toString());
				}

				// Runs after either branch, so the dialog is hidden on failure too; on success it
				// may run before the posted Runnable starts.
				hideProgressDialog();
			}
		};
		timer.start();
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
