/*
 * Callback that AppPreferenceActivity calls with the prefs file and the changed key, and only with
 * a non-null key.
 */
package de.talrafen.view;

import android.content.SharedPreferences;

/**
 * Told of every change made on a settings screen.
 */
public interface SharedPreferencesChangeListener {
	void sharedPreferencesChanged(SharedPreferences sharedPreferences, String key);
}
