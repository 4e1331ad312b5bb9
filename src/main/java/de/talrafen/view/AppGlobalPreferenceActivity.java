/*
 * Shows the global settings screen and listens to the "global" prefs file. A change of the
 * language key starts MainActivity with the new code in the "language" extra and closes this
 * screen. The listener is registered in onCreate and removed in onDestroy.
 */
package de.talrafen.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.talrafen.R;

/**
 * App-wide settings in the prefs file "global". A new language restarts MainActivity with it.
 */
public class AppGlobalPreferenceActivity extends PreferenceActivity {

	/**
	 * Kept in a field so the registered listener stays strongly reachable for as long as the
	 * screen lives.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (!MainActivity.KEY_PREF_LANGUAGE.equals(key)) return;
			Intent intent = new Intent(AppGlobalPreferenceActivity.this, MainActivity.class);
			// Falls back to MainActivity.getDefaultLanguageCode() when the key holds no value.
			intent.putExtra("language", sharedPreferences.getString(key, MainActivity.getDefaultLanguageCode()));
			// Clears the activities above a MainActivity already in the task instead of stacking a
			// second one on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource so the preferences read and write "global"
		// and not the default file.
		getPreferenceManager().setSharedPreferencesName("global");
		addPreferencesFromResource(R.xml.preferences_global);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefsListener);
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefsListener);
		super.onDestroy();
	}
}
