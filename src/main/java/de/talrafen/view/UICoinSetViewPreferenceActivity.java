/*
 * Settings screen for the colours of one coin set column. It first switches the locale from the
 * "languageCode" extra, then loads the coin set preferences into the file named by "prefsName". It
 * keeps the background colour list in step with an int stored under the same key.
 */
package de.talrafen.view;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import de.talrafen.R;

/**
 * Colours of one coin set column, in the prefs file named by the extra "prefsName". The background
 * colour is stored as an int.
 */
public class UICoinSetViewPreferenceActivity extends PreferenceActivity {
	private static final String KEY_PREF_BACKGROUND_COLOR = "pref_background_color";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale is set before super.onCreate so the screen's strings load in that language; a
		// null or empty code keeps the current one.
		String languageCode = getIntent().getStringExtra("languageCode");
		if (languageCode != null && !languageCode.isEmpty()) {
			ViewUtil.setLanguage(getBaseContext(), languageCode);
		}
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(getIntent().getStringExtra("prefsName"));
		addPreferencesFromResource(R.xml.preferences_coinset);

		// The list is not persisted itself (it would store a String); its choice is stored as an int.
		final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		ListPreference colorPref = (ListPreference) findPreference(KEY_PREF_BACKGROUND_COLOR);
		// The stored int is written as '#' and eight upper-case hex digits so the list can select
		// the matching entry, for example 0xFF000000 becomes "#FF000000"; 0xFFCCAAFF is used when
		// nothing is stored yet.
		colorPref.setValue(String.format("#%08X", prefs.getInt(KEY_PREF_BACKGROUND_COLOR, 0xFFCCAAFF)));
		colorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Color.parseColor turns the chosen string back into an ARGB int; returning true
				// lets the list show the new choice.
				prefs.edit().putInt(KEY_PREF_BACKGROUND_COLOR, Color.parseColor((String) newValue)).apply();
				return true;
			}
		});
	}
}
