/*
 * Lets the user pick a department and a location from spinners filled from WSConnector's cached
 * categories and locations, and saves the pair to the server. Each spinner entry pairs a display
 * text with an id, and the first entry is a prompt built with an empty id, so saveData rejects an
 * empty value as nothing chosen. The save runs on a background thread; success closes the screen
 * through the UI thread, and failure shows a server connection error.
 */
package scopo.garmebex.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.view.MenuItem;

import garmebex.sony.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scopo.garmebex.BasicHelper;
import scopo.garmebex.MyActivity;
import scopo.garmebex.WSConnector;

public class LocationActivity extends MyActivity {

	Spinner spCategories;
	Spinner spLocations;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_location);

		// //////////////////////////////////////
		// SETUP ACTION BAR
		actionBar.setDisplayHomeAsUpEnabled(true);
		// //////////////////////////////////////

		findViewById(R.id.btnSave).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveData();
					}
				});

		spCategories = (Spinner) findViewById(R.id.spCategories);
		spLocations = (Spinner) findViewById(R.id.spLocations);

		bindSpinner(spCategories,
				getString(R.string.spinner_select_department),
				WSConnector.categories);
		bindSpinner(spLocations, getString(R.string.spinner_select_location),
				WSConnector.locations);

	}

	protected void saveData() {

		final String cat = ((SpinnerItem) spCategories.getSelectedItem()).Value;
		final String loc = ((SpinnerItem) spLocations.getSelectedItem()).Value;

		// Fails when either spinner still shows its prompt entry, whose id is the empty string.
		if (cat.length() == 0 || loc.length() == 0) {
			showError(Html.fromHtml(
					getString(R.string.error_required_fields_missing))
					.toString());
			return;
		}

		final MyActivity activity = this;
		Thread timer = new Thread() {
			public void run() {

				showProgressDialog();

				// Sends the department id first, then the location id, reading both selections
				// again on the worker thread.
				WSConnector.Result res = WSConnector
						.SaveUserLocation(
								((SpinnerItem) spCategories.getSelectedItem()).Value,
								((SpinnerItem) spLocations.getSelectedItem()).Value);

				if (res.Success) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Closing is posted to the UI thread so it does not run on this worker
							// thread.
							closeActivity();
						}
					});

				} else {
					showError(Html.fromHtml(
							getString(R.string.error_connecting_to_server))
							.toString());
				}

				// Runs after both branches, so the progress dialog is hidden on failure as well.
				hideProgressDialog();
			}
		};
		timer.start();

	}

	// //////////////////////////////////////////////////////
	// HELPER FUNCTIONS
	// //////////////////////////////////////////////////////

	public void bindSpinner(Spinner spinner, String pRootText, JSONArray pItems) {
		// Works like the job screen's spinner binder, but each entry keeps the JSON "id" next to
		// "name". A JSONException stops the loop and keeps the entries added so far.
		List<SpinnerItem> list = new ArrayList<SpinnerItem>();
		list.add(new SpinnerItem(pRootText, ""));

		if (pItems != null) {
			try {
				for (int i = 0; i < pItems.length(); i++) {
					JSONObject c = pItems.getJSONObject(i);
					final String id = c.getString("id");
					final String text = c.getString("name");
					list.add(new SpinnerItem(text, id));
				}

			} catch (JSONException ex) {
				BasicHelper.MyLog.Write(ex);
			}
		}

		ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(
				this, android.R.layout.simple_spinner_item, list);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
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
