/*
 * Shows the preference screen from R.xml.preferences and listens to the default SharedPreferences
 * while it exists. Any change marks the result OK, so the calling screen learns that something
 * changed; with no change the result stays RESULT_CANCELED.
 */
package scopo.garmebex.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import garmebex.sony.R;

/**
 * The user's settings over the default SharedPreferences. A change returns RESULT_OK, so that
 * MyActivity saves the settings on the server.
 */
public class SettingsActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Set for every key that changes; the key itself is not checked.
		setResult(RESULT_OK);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so that no further changes reach this screen
		// once it is destroyed.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
}
