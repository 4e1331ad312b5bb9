/*
 * Checks the first-start consent and the info menu of MainActivity under Robolectric. Answers are
 * given by clicking dialog buttons, and results are read from the "global" preferences, the
 * current collection, and the dialogs and notes shown. firstStart builds the activity after
 * AppTestSupport.reset so the consent dialog is up; the other tests start from
 * AppTestSupport.startApp. Each click is followed by idle so the next dialog exists before it is
 * read.
 */
package de.talrafen.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.talrafen.AppTestSupport;
import de.talrafen.R;
import de.talrafen.util.NoteManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

	/** Job 34: Yes stores the consent, builds the album and leads to the first-usage and e-mail dialogs. */
	@Test
	public void consentYesBuildsAlbumThenAsksForEmail() {
		MainActivity activity = firstStart();
		AlertDialog consent = AppTestSupport.latestAlert();
		// While the consent dialog is up, the info menu is refused, no other dialog opens and no
		// collection exists yet.
		assertFalse(AppTestSupport.menu(activity, R.id.action_info));
		assertSame(consent, AppTestSupport.latestAlert());
		assertNull(activity.getCurrentUser());

		answerConsent(R.id.btn_dsgvo_ack_yes);
		SharedPreferences global = global(activity);
		assertTrue(global.getBoolean("dsgvo_1", false));
		// The stored consent time must look like year-month-day, "T", hh:mm:ss, followed by
		// anything such as a zone offset.
		assertTrue(global.getString("dsgvo_agreed_date", "").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.*"));
		assertNotNull(activity.getCurrentUser());
		AlertDialog info = AppTestSupport.latestAlert();
		assertEquals(activity.getString(R.string.app_first_usage), AppTestSupport.textIn(info));
		// OK on the first-usage text leads to the dialog asking for the e-mail address.
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals(activity.getString(R.string.pref_email), shadowOf(AppTestSupport.latestAlert()).getTitle().toString());
	}

	/** Job 34: No closes the app without storing a consent. */
	@Test
	public void consentNoFinishes() {
		MainActivity activity = firstStart();
		answerConsent(R.id.btn_dsgvo_ack_no);
		assertTrue(activity.isFinishing());
		// No must leave the consent flag unset.
		assertFalse(global(activity).getBoolean("dsgvo_1", false));
	}

	/** Job 35: the consent date is told, then the data-privacy text is shown. */
	@Test
	public void dataPrivacyShowsConsentDate() {
		MainActivity activity = AppTestSupport.startApp();
		// The value is stored by hand so the note can be compared with the exact string.
		global(activity).edit().putString("dsgvo_agreed_date", "2024-05-06T07:08:09+0200").commit();
		AppTestSupport.infoItem(activity, 6);
		assertEquals(activity.getString(R.string.dsgvo_agreed_message, "2024-05-06T07:08:09+0200"),
				NoteManager.getInstance().getNotifications().get(0).getMessage());
		boolean shown = false;
		// Every shown dialog is searched because the note about the date also pops up, so the
		// privacy text need not be the latest alert.
		for (Dialog d : AppTestSupport.shownDialogs())
			shown |= d.isShowing() && d instanceof AlertDialog && activity.getString(R.string.dsgvo_1).equals(AppTestSupport.textIn((AlertDialog) d));
		assertTrue(shown);
	}

	/** Jobs 57 and 58: help and licences show their pages. */
	@Test
	public void helpAndLicences() {
		MainActivity activity = AppTestSupport.startApp();
		// Info rows 0 and 2 open the help and the licences; only a word from each text is checked.
		assertTrue(AppTestSupport.textIn(AppTestSupport.infoItem(activity, 0)).contains("coin"));
		assertTrue(AppTestSupport.textIn(AppTestSupport.infoItem(activity, 2)).contains("Apache License"));
	}

	/** Job 59: the version history shows the version, and its OK marks it as seen. */
	@Test
	public void versionHistoryOkMarksSeen() {
		MainActivity activity = AppTestSupport.startApp();
		// Removing the key first ensures that the value read after OK was written by that OK.
		global(activity).edit().remove("last_shown_version_info").commit();
		AlertDialog page = AppTestSupport.infoItem(activity, 3);
		String version = activity.getString(R.string.versionName);
		assertEquals(version, AppTestSupport.textIn(page));
		page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals(version, global(activity).getString("last_shown_version_info", null));
	}

	/** Job 61: the menu item sends the website to a browser. */
	@Test
	public void openWebsite() {
		MainActivity activity = AppTestSupport.startApp();
		assertTrue(AppTestSupport.menu(activity, R.id.action_open_url_comment));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://collector-site.example"), intent.getData());
	}

	private static MainActivity firstStart() {
		AppTestSupport.reset();
		// setup runs create, start and resume; idle then lets the consent dialog appear.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTestSupport.idle();
		return activity;
	}

	private static void answerConsent(int buttonId) {
		AlertDialog dialog = AppTestSupport.latestAlert();
		assertTrue(dialog.isShowing());
		dialog.findViewById(buttonId).performClick();
		AppTestSupport.idle();
		// The dialog must close once it has been answered.
		assertFalse(dialog.isShowing());
	}

	private static SharedPreferences global(MainActivity activity) {
		return activity.getSharedPreferences("global", Context.MODE_PRIVATE);
	}
}
