/*
 * Settings screen for one collection. The prefs file name comes from the launching intent, and
 * every change with a non-null key is forwarded to a static listener that MainActivity sets
 * through setListener.
 */
package de.talrafen.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.talrafen.R;

/**
 * Settings of one collection, kept in the prefs file named by the extra "prefsName". Each change is
 * handed to the listener set by MainActivity.
 */
public class AppPreferenceActivity extends PreferenceActivity {
	/**
	 * Static, so it outlives any one screen and is shared by all of them; setListener replaces the
	 * earlier listener, and null stops the forwarding.
	 */
	private static SharedPreferencesChangeListener listener;

	/**
	 * SharedPreferences holds its listeners weakly, so this one is kept here.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// key is null when the file is cleared
			if (key == null || listener == null) return;
			listener.sharedPreferencesChanged(sharedPreferences, key);
		}
	};

	public static void setListener(SharedPreferencesChangeListener changeListener) {
		listener = changeListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the XML is loaded so the preferences bind to this collection's file.
		getPreferenceManager().setSharedPreferencesName(getIntent().getStringExtra("prefsName"));
		addPreferencesFromResource(R.xml.preferences_user);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefsListener);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; after this, changes are no longer forwarded from
		// this screen.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefsListener);
		super.onDestroy();
	}
}
