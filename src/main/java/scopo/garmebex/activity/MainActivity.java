/*
 * Runs the screen opened after login: two buttons start the jobs list and the department and
 * location screen, and a third shares a summary of all jobs through any app that accepts plain
 * text. The menu inflated here carries the settings, exit and other entries that the tests click.
 */
package scopo.garmebex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;

import garmebex.sony.R;

import scopo.garmebex.MyActivity;

/**
 * Main screen, opened after each login: the jobs list, department and location, and sharing all
 * jobs.
 */
public class MainActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		findViewById(R.id.btnJobs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, JobsActivity.class));
			}
		});

		findViewById(R.id.btnLocation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, LocationActivity.class));
			}
		});

		findViewById(R.id.btnShareAll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Subject and body come from MyActivity's helpers; MainTest expects "Example
				// Company is hiring" and a body ending in "Open jobs at Example Company:" and a
				// jobs link. The chooser lets the user pick the sharing app.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getShareTextSubjectAll());
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getShareAllTextBody());
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		// Returning true makes the menu show.
		return true;
	}
}
