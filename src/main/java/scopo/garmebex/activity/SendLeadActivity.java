/*
 * Sends one lead for the job whose id, title and location arrive as intent extras. SendLead checks
 * the form on the UI thread, then sends on a worker thread. On success the screen closes;
 * otherwise it shows the service's own message.
 */
package scopo.garmebex.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import garmebex.sony.R;

import scopo.garmebex.BasicHelper;
import scopo.garmebex.MyActivity;
import scopo.garmebex.WSConnector;

/**
 * Sends a lead (a candidate) for the job given by the extras job_id, job_title and location. It
 * closes after a successful send.
 */
public class SendLeadActivity extends MyActivity {

	EditText etFirstName;
	EditText etLastName;
	EditText etEmail;
	EditText etPhone;
	EditText etComments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_send_lead);

		actionBar.setDisplayHomeAsUpEnabled(true);

		((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("job_title"));
		((TextView) findViewById(R.id.tvLocation)).setText(getIntent().getStringExtra("location"));

		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etLastName = (EditText) findViewById(R.id.etLastName);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etComments = (EditText) findViewById(R.id.etComments);

		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendLead();
			}
		});
	}

	private void SendLead() {

		// Read once here and kept final for the worker thread; the other fields are read again
		// when the thread runs.
		final String email = etEmail.getText().toString();

		// Phone and comments may be empty; first name, last name and e-mail may not.
		if (etFirstName.getText().length() <= 0 || etLastName.getText().length() <= 0
				|| email.length() <= 0) {
			showError(Html.fromHtml(getString(R.string.error_required_fields_missing))
					.toString());
			return;
		}
		// Checked only after the empty test, so an empty address gets the missing-fields text, not
		// the invalid-address text.
		if (!BasicHelper.Validation.isValidEmail(email)) {
			showError(Html.fromHtml(getString(R.string.error_email_invalid)).toString());
			return;
		}

		Thread timer = new Thread() {
			public void run() {

				showProgressDialog();

				// job_id is the extra set by the jobs list, for example "103" for Account Manager
				// in JobsTest.
				WSConnector.Result res = WSConnector.SendLead(
						getIntent().getStringExtra("job_id"),
						etFirstName.getText().toString(), etLastName.getText().toString(),
						email, etPhone.getText().toString(), etComments.getText().toString());

				if (res.Success) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// closeActivity is posted to the UI thread because this code runs on
							// the worker thread.
							closeActivity();
						}
					});
				} else {
					// Unlike the login screens, this shows the message text from the service's
					// answer, not a fixed resource string.
					showError(res.Message);
				}

				hideProgressDialog();
			}
		};
		timer.start();
	}
}
