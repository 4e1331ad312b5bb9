/*
 * Sends two locally kept settings to the backup server when the server has not yet confirmed them:
 * the "dsgvo_1" acknowledgement and the country of residence. Each check reads the "global"
 * SharedPreferences and compares a value with its "stored" marker. If they differ, it calls
 * BackupManager with a listener. Only a successful response updates the marker, so after a failure
 * the next checkCloudSyncData call sends the value again. The two checks run one after the other
 * and do not depend on each other.
 */
package de.talrafen.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.talrafen.model.Countries;

import java.util.Date;

public class CloudSynchronizer
{
	public void checkCloudSyncData(final Context context)
	{
		checkDsgvoAcked(context);
		checkCountryResidence(context);
	}

	private void checkDsgvoAcked(final Context context)
	{
		SharedPreferences globalPrefs = context.getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE);
		boolean dsgvoAcked = globalPrefs.getBoolean("dsgvo_1", false);
		boolean dsgvoStored = globalPrefs.getBoolean("dsgvo_agreed_stored", false);
		// If no agreement date was saved, the current time is sent as the date.
		final String agreedDate = globalPrefs.getString("dsgvo_agreed_date", CalendarHelper.getIso8601(new Date()));

		// Sends only when acknowledged and not yet confirmed; otherwise nothing happens.
		if (dsgvoAcked && !dsgvoStored)
		{
			BackupManager.getInstance().storeDsgvoAcked("dsgvo_1", agreedDate, new HttpHelper.HttpRequestListener()
			{
				@Override
				public void finished(HttpHelper.Response response)
				{
					if (response.success)
					{
						// The callback reads the preferences again through the captured context.
						// apply() then writes them asynchronously.
						SharedPreferences globalPrefs = context.getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = globalPrefs.edit();
						editor.putBoolean("dsgvo_agreed_stored", true);
						editor.apply();
					}
				}
			});
		}
	}

	private void checkCountryResidence(final Context context)
	{
		SharedPreferences globalPrefs = context.getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE);
		// Both values default to the WORLD code, so nothing is sent while no residence has ever
		// been set.
		final String countryResidence = globalPrefs.getString("pref_country_residence",
				Countries.country_WORLD.getCountryCode());
		String countryResidenceStored = globalPrefs.getString("pref_country_residence_stored",
				Countries.country_WORLD.getCountryCode());

		if (!countryResidence.equals(countryResidenceStored))
		{
			BackupManager.getInstance().storeCountryResidence(countryResidence, new HttpHelper.HttpRequestListener()
			{
				@Override
				public void finished(HttpHelper.Response response)
				{
					if (response.success)
					{
						SharedPreferences globalPrefs = context.getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = globalPrefs.edit();
						// Stores the value captured when the request started. If the preference
						// changed in the meantime, the two still differ and the next check sends
						// the new value.
						editor.putString("pref_country_residence_stored", countryResidence);
						editor.apply();
					}
				}
			});
		}

	}
}
