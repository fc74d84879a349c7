/*
 * Shows the user's jobs with location and category filters, and lets a job be shared as text or
 * passed to a lead form. onCreate fills both spinners from WSConnector's cached locations and
 * categories, then refetches jobs in the background if the stored last-refresh time is over six
 * hours old. bindJobs rebuilds the list from WSConnector.jobs, keeping jobs that match both
 * spinners, and reruns on each spinner selection and after a refresh. All rows share one touch
 * listener that toggles a per-row action menu, and two click listeners that read the job's id,
 * title and location back out of the row's views.
 */
package scopo.garmebex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;

import garmebex.sony.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scopo.garmebex.BasicHelper;
import scopo.garmebex.MyActivity;
import scopo.garmebex.MyApplication;
import scopo.garmebex.WSConnector;

public class JobsActivity extends MyActivity {

	Spinner spLocations;
	Spinner spCategories;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_jobs);

		// //////////////////////////////////////
		// SETUP ACTION BAR
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// //////////////////////////////////////

		// ////////////////////////////////////
		// INIT CONTROL OBJECTS
		initObjects();
		// ////////////////////////////////////

		bindLocations();
		bindCategories();

		getJobsUpdate();
	}

	/**
	 * The last refresh time is read in milliseconds; the default 0 means a user with no stored
	 * time gets a refetch on first open.
	 */
	private void getJobsUpdate() {
		long ms = PreferenceManager.getDefaultSharedPreferences(
				MyApplication.context).getLong(
				"JobsForUser_LastUpdate", 0);

		// 21600000 ms is 6 × 60 × 60 × 1000. E.g. a refresh seven hours ago gives a difference of
		// 25200000, so a fetch starts; otherwise the list comes from whatever WSConnector already
		// holds.
		if (((new Date()).getTime() - ms) > 21600000) { // 6 hours
			
			final MyActivity activity = this;
			
			Thread timer = new Thread() {
				public void run() {
					// On failure nothing is shown and the stored time is not changed, so the next
					// onCreate tries again.
					WSConnector.Result res = WSConnector.JobsForUser();
					if (res.Success) {

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								// bindJobs and the toast touch views, so they run on the UI thread
								// once the fetch has succeeded.
								bindJobs();
								
								Toast.makeText(activity,
										"Jobs list has been updated",
										Toast.LENGTH_LONG).show();

								// Write the last update date
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(MyApplication.context);
								SharedPreferences.Editor editor = prefs.edit();
								// The time is written only after a successful fetch and rebind,
								// which starts the next six-hour window.
								editor.putLong("JobsForUser_LastUpdate",
										(new Date()).getTime());
								editor.commit();
							}
						});
					}
				}
			};
			timer.start();

		}
	}

	/**
	 * Spinners and listeners are set up here before the spinners are filled, because a selection
	 * in either spinner calls bindJobs, which reads both spinners and attaches the three row
	 * listeners built below.
	 */
	private void initObjects() {

		spLocations = (Spinner) findViewById(R.id.spLocations);
		spCategories = (Spinner) findViewById(R.id.spCategories);

		spLocations
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// Any new selection rebuilds the whole list from the current values of
						// both filters.
						bindJobs();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		spCategories
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						bindJobs();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		onTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// HANDLE MENU DISAPPEARING ///////////////////////////
				// Return value of TRUE means that the touch and/or motion
				// event was consumed by the listener, hence the view
				// should not process it.

				View holRow = v.findViewById(R.id.holRow);
				View holActionMenu = v.findViewById(R.id.holActionMenu);
				ImageView ivIcon = (ImageView) v.findViewById(R.id.ivIcon);

				int action = event.getAction();

				// Press shows the highlighted look, release or cancel restores the normal one; the
				// menu toggle below acts only on release, so a cancelled gesture never opens the
				// menu.
				if (action == MotionEvent.ACTION_DOWN) {
					holRow.setBackgroundResource(R.drawable.row_bg_selected);
					ivIcon.setImageResource(R.drawable.ic_list_arrow_selected);
				} else if (action == MotionEvent.ACTION_CANCEL
						|| action == MotionEvent.ACTION_UP) {
					holRow.setBackgroundResource(R.drawable.row_bg);
					ivIcon.setImageResource(R.drawable.ic_list_arrow);
				}

				// On release the action menu flips between shown and gone, and the arrow icon
				// follows it, overriding the normal icon set just above when the menu opens.
				if (action == MotionEvent.ACTION_UP) {
					if (holActionMenu.isShown()) {
						holActionMenu.setVisibility(View.GONE);
						ivIcon.setImageResource(R.drawable.ic_list_arrow);
					} else {
						holActionMenu.setVisibility(View.VISIBLE);
						ivIcon.setImageResource(R.drawable.ic_list_arrow_selected);
					}
				}

				// Every event is consumed, so the row's own click handling does not run; the
				// toggle above is the row's only tap action.
				return true;
			}
		};

		onShareListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowShareDialog(v);
			}
		};

		onLeadListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowSendLeadActivity(v);
			}
		};
	}

	View.OnTouchListener onTouchListener;
	View.OnClickListener onShareListener;
	View.OnClickListener onLeadListener;

	private void ShowSendLeadActivity(View v) {
		Intent intent = new Intent(this, SendLeadActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Walks three parents up from the clicked icon or label to reach the view holding tvTitle
		// and tvLocation; a change to the nesting in row_job breaks this lookup.
		View row = (View) v.getParent().getParent().getParent();

		TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);

		// The job id is carried as the title view's tag, set in bindJobs.
		String jobId = tvTitle.getTag().toString();
		String jobTitle = tvTitle.getText().toString();
		String jobLocation = ((TextView) row.findViewById(R.id.tvLocation))
				.getText().toString();

		intent.putExtra("job_id", jobId);
		intent.putExtra("job_title", jobTitle);
		intent.putExtra("location", jobLocation);

		startActivity(intent);
	}

	private void ShowShareDialog(View v) {
		View row = (View) v.getParent().getParent().getParent();

		String jobTitle = ((TextView) row.findViewById(R.id.tvTitle)).getText()
				.toString();
		String jobLocation = ((TextView) row.findViewById(R.id.tvLocation))
				.getText().toString();
		String jobId = ((TextView) row.findViewById(R.id.tvTitle)).getTag()
				.toString();

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
				getShareTextSubjectOne(jobLocation));
		sharingIntent.putExtra(Intent.EXTRA_TEXT,
				getShareDistinctTextBody(Integer.parseInt(jobId), jobTitle,
						jobLocation));
		startActivity(Intent.createChooser(sharingIntent, getResources()
				.getString(R.string.share_via)));
	}

	/**
	 * Each call clears and rebuilds the list, so repeated spinner events never duplicate rows.
	 */
	private void bindJobs() {
		try {

			JSONArray items = WSConnector.jobs;
			// With no job data yet, the current rows stay and no empty-state row is added.
			if (items != null) {

				LinearLayout holItems = ((LinearLayout) findViewById(R.id.holItems));
				holItems.removeAllViews();

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				int itemsCount = 0;
				for (int i = 0; i < items.length(); i++) {

					JSONObject c = items.getJSONObject(i);

					String jobId = c.getString("jobID");
					String title = c.getString("job_Title");
					String location = c.getString("loc_Title");
					String category = c.getString("Name");
					String description = c.getString("jobDescription");
					// Leads count as allowed only when the value is exactly 1.
					Boolean allowLeadsForJob = (c.getInt("allowLeadsForJob") == 1 ? true
							: false);

					String fLocation = spLocations.getSelectedItem().toString();
					String fCategory = spCategories.getSelectedItem()
							.toString();

					// A job is kept when each filter is either its "all" entry or equal to the
					// job's value; e.g. "all" locations with category "Sales" keeps only jobs
					// whose Name is "Sales". Matching compares display text, not ids.
					if ((fCategory.equals(getString(R.string.spinner_all_categories)) || fCategory
							.equals(category))
							&& (fLocation
									.equals(getString(R.string.spinner_all_locations)) || fLocation
									.equals(location))) {

						View row = inflater.inflate(R.layout.row_job, null);
						holItems.addView(row);

						TextView tvTitle = (TextView) row
								.findViewById(R.id.tvTitle);
						tvTitle.setText(title);
						tvTitle.setTag(jobId);

						((TextView) row.findViewById(R.id.tvLocation))
								.setText(location);
						((TextView) row.findViewById(R.id.tvCategory))
								.setText(category);
						((TextView) row.findViewById(R.id.tvDescription))
								.setText(description);

						row.setOnTouchListener(onTouchListener);

						row.findViewById(R.id.ivShare).setOnClickListener(
								onShareListener);
						row.findViewById(R.id.tvShare).setOnClickListener(
								onShareListener);
						row.findViewById(R.id.ivLead).setOnClickListener(
								onLeadListener);
						row.findViewById(R.id.tvLead).setOnClickListener(
								onLeadListener);

						// Lead controls are hidden when leads are off for all jobs or for this
						// job; share controls stay on every row.
						if (!WSConnector.isJobsAllowLead || !allowLeadsForJob) {
							row.findViewById(R.id.ivLead).setVisibility(
									View.GONE);
							row.findViewById(R.id.tvLead).setVisibility(
									View.GONE);
						}

						itemsCount++;
					}
				}

				// The empty-state row appears when data exists but no job passes the filters,
				// including when the array is empty.
				if (itemsCount < 1) {
					View row = inflater.inflate(R.layout.row_job_empty, null);
					holItems.addView(row);
				}
			}

		} catch (Exception ex) {
			// A failure such as a missing key stops the loop; rows added before it remain on
			// screen.
			BasicHelper.MyLog.Write(ex);
		}
	}

	private void bindLocations() {
		bindSpinner(spLocations,
				getString(R.string.spinner_all_locations),
				WSConnector.locations);
	}

	private void bindCategories() {
		bindSpinner(spCategories,
				getString(R.string.spinner_all_categories),
				WSConnector.categories);
	}

	/**
	 * The root text is item 0, which lets bindJobs compare the selection against the "all" string;
	 * each JSON object adds its "name". A JSONException stops at that object and keeps the entries
	 * already added.
	 */
	public void bindSpinner(Spinner spinner, String pRootText, JSONArray pItems) {
		List<String> list = new ArrayList<String>();
		list.add(pRootText);

		if (pItems != null) {
			try {
				for (int i = 0; i < pItems.length(); i++) {
					JSONObject c = pItems.getJSONObject(i);
					String text = c.getString("name");
					list.add(text);
				}

			} catch (JSONException ex) {
				BasicHelper.MyLog.Write(ex);
			}
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
	}

	@Override
	public void ShowHelpDialog() {
		ShowHelpDialog(R.string.dialog_help_view_all_jobs);
	}

	// ////////////////////////////////////////////////////////////////////
	// CUSTOM MENU BAR CONTROLS
	// ////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

}
