/*
 * Checks the settings screens and a few menu jobs of MainActivity under Robolectric. Each settings
 * activity is built from the intent MainActivity started, a list value is picked the way a tap
 * would pick it, and the result is read back from SharedPreferences, the current collection or the
 * restarted activity. The export tests poll with short sleeps because the file is written outside
 * the main looper. The country and search tests drive dialogs through AppTestSupport and check
 * which country the album shows afterwards. pick, click and find are the shared helpers for
 * preference screens and view trees.
 */
package de.talrafen.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import de.talrafen.AppTestSupport;
import de.talrafen.R;
import de.talrafen.model.Coin;
import de.talrafen.model.CoinSet;
import de.talrafen.model.Countries;
import de.talrafen.model.Country;
import de.talrafen.model.Database;
import de.talrafen.model.Notification;
import de.talrafen.model.SpecialEuroCoin;
import de.talrafen.model.User;
import de.talrafen.model.UserCoinData;
import de.talrafen.util.AndroidHelper;
import de.talrafen.util.NoteManager;
import de.talrafen.util.UserHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/** Job 32: a new number of coins to keep reaches MainActivity, which marks the collection for sync. */
	@Test
	public void collectionSettingsCoinsToKeep() {
		MainActivity activity = AppTestSupport.startApp();
		AppTestSupport.menu(activity, R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class, intent).setup().get();
		// ListPreference values are strings, so "3" is picked; the collection reads it as the
		// number 3.
		pick(settings, "pref_trading_coins_to_keep", "3");

		User user = activity.getCurrentUser();
		// The value lands in the preferences named "user_" plus the collection name, alongside the
		// data_is_dirty_sync flag.
		SharedPreferences prefs = activity.getSharedPreferences("user_" + user.getName(), Context.MODE_PRIVATE);
		assertEquals("3", prefs.getString("pref_trading_coins_to_keep", null));
		assertTrue(prefs.getBoolean("data_is_dirty_sync", false));
		assertEquals(3, user.getCollectingPreferences().prefTradingCoinsToKeep);
		assertTrue(user.isDirtySync());
	}

	/** Job 33: a new language restarts MainActivity with the extra "language", which applies it; a later start applies the stored one. */
	@Test
	public void globalSettingsLanguageRestartsAlbum() {
		MainActivity activity = AppTestSupport.startApp();
		AppTestSupport.menu(activity, R.id.action_global_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		AppGlobalPreferenceActivity settings = Robolectric.buildActivity(AppGlobalPreferenceActivity.class, intent).setup().get();
		pick(settings, "pref_language", "de");

		// The settings activity starts MainActivity again with the chosen language in the extra
		// "language", and finishes itself.
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals("de", restart.getStringExtra("language"));
		assertTrue(settings.isFinishing());
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals("de", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertEquals("Sprache", restarted.getString(R.string.pref_language));
		Toolbar bar = restarted.findViewById(R.id.toolbar);
		assertEquals("Einstellungen", bar.getMenu().findItem(R.id.action_global_settings).getTitle().toString());
		assertTrue(AppTestSupport.textIn(AppTestSupport.infoItem(restarted, 0)).startsWith("Tippe"));
		// After English is set on the restarted activity, a fresh start without the extra still
		// shows German text, so the stored language wins.
		ViewUtil.setLanguage(restarted, "en");
		assertEquals("Sprache", Robolectric.buildActivity(MainActivity.class).setup().get().getString(R.string.pref_language));
	}

	/** Job 16: the colour picked for a column is stored as an int and shown on its title. */
	@Test
	public void columnColourShownOnTitle() {
		ActivityController<MainActivity> controller = AppTestSupport.startController();
		MainActivity activity = controller.get();
		TextView title = firstColumnTitle(activity);
		String text = title.getText().toString();
		// Tapping a column's title opens that column's settings, whose preferences file is named
		// by the extra "prefsName".
		title.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		UICoinSetViewPreferenceActivity settings = Robolectric.buildActivity(UICoinSetViewPreferenceActivity.class, intent).setup().get();
		// The colour is picked with pref_use_background_color turned on, the combination the title
		// check below relies on.
		click(settings, settings.findPreference("pref_use_background_color"));
		pick(settings, "pref_background_color", "#FFCCFFCC");
		// The "#FFCCFFCC" entry is stored as the int 0xFFCCFFCC, not as text.
		assertEquals(0xFFCCFFCC, activity.getSharedPreferences(intent.getStringExtra("prefsName"), Context.MODE_PRIVATE)
				.getInt("pref_background_color", 0));

		// After pause and resume, the title keeps its text and gets the stored colour as its
		// background.
		controller.pause().resume();
		AppTestSupport.idle();
		title = firstColumnTitle(activity);
		assertEquals(text, title.getText().toString());
		assertEquals(0xFFCCFFCC, ((ColorDrawable) title.getBackground()).getColor());
	}

	/** Jobs 29 and 30: the collection is written to the export directory and read back from there. */
	@Test
	public void exportThenImport() throws Exception {
		MainActivity activity = AppTestSupport.startApp();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		User user = activity.getCurrentUser();
		File file = new File(AndroidHelper.getExportDirectory(), "euro_coin_list_" + user.getName() + ".txt");
		AppTestSupport.menu(activity, R.id.action_collection);
		// Row 4 of the collection menu exports to the file named after the collection in the
		// export directory.
		shadowOf(AppTestSupport.latestAlert()).clickOnItem(4);
		// Waits up to 100 times 50 ms for the file. Because the file can exist before its content
		// is written, one more pause and idle come before the length check.
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(50);
			AppTestSupport.idle();
		}
		Thread.sleep(200);
		AppTestSupport.idle();
		assertTrue(file.length() > 0);

		int users = Database.getInstance().getUsers().size();
		AppTestSupport.menu(activity, R.id.action_special_features);
		// Row 4 of the special features menu lists the files to import, and row 0 there is picked.
		shadowOf(AppTestSupport.latestAlert()).clickOnItem(4);
		AppTestSupport.idle();
		shadowOf(AppTestSupport.latestAlert()).clickOnItem(0);
		AppTestSupport.idle();
		assertEquals(users + 1, Database.getInstance().getUsers().size());
		// The import arrives as a new collection named after the source with "_import" added, and
		// it becomes current.
		assertEquals(user.getName() + "_import", activity.getCurrentUser().getName());
	}

	/** Job 29: an export that cannot write keeps the failure's text and the error in the messages. */
	@Test
	public void exportFailureIsNamed() throws Exception {
		MainActivity activity = AppTestSupport.startApp();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// A directory created at the export file's path prevents the export from writing that
		// file.
		assertTrue(new File(AndroidHelper.getExportDirectory(), "euro_coin_list_" + activity.getCurrentUser().getName() + ".txt").mkdirs());
		AppTestSupport.menu(activity, R.id.action_collection);
		shadowOf(AppTestSupport.latestAlert()).clickOnItem(4);
		// The note must start with the export_failed text and a space, after which the error
		// follows.
		String failed = activity.getString(R.string.export_failed) + " ";
		boolean noted = false;
		for (int i = 0; i < 100 && !noted; i++) {
			Thread.sleep(50);
			AppTestSupport.idle();
			for (Notification note : NoteManager.getInstance().getNotifications())
				noted |= note.getMessage().startsWith(failed);
		}
		assertTrue(noted);
	}

	/** Job 11: the country menu switches the album to the picked country. */
	@Test
	public void countryMenuSwitchesAlbum() {
		MainActivity activity = AppTestSupport.startApp();
		Country[] countries = Database.getInstance().getSortedCountries(true, activity.getCurrentUser());
		AppTestSupport.menu(activity, R.id.action_country);
		// The row clicked in the country menu is Germany's index in the list sorted with the true
		// flag, so the menu must use that same order.
		shadowOf(AppTestSupport.latestAlert()).clickOnItem(java.util.Arrays.asList(countries).indexOf(Countries.country_germany));
		AppTestSupport.idle();
		assertSame(Countries.country_germany, activity.getCurrentCountry());
	}

	/** Job 18: a coin found by its title, or a standard coin by its note, opens its country. */
	@Test
	public void coinSearchOpensCountryOfCoin() {
		MainActivity activity = AppTestSupport.startApp();
		String title = null;
		for (CoinSet set : Countries.country_germany.getCoinSets(2006)) {
			// Index 8 of each German 2006 set is checked; where it is a SpecialEuroCoin its title
			// becomes the search text, with the last such set winning.
			Coin coin = set.getCoins()[8];
			if (coin instanceof SpecialEuroCoin) title = activity.getString(((SpecialEuroCoin) coin).getTitleResId());
		}
		assertNotNull(title);
		// Row 0 of the result is taken to be the searched coin.
		shadowOf(search(activity, title)).clickOnItem(0);
		AppTestSupport.idle();
		assertSame(Countries.country_germany, activity.getCurrentCountry());

		// a note on a standard coin finds it, named by its value
		Coin euro = Countries.country_spain.getCoinSets(2019).get(0).getCoins()[6];
		// The note makes a standard coin findable. Its result row reads the collection's visible
		// name, the year and the coin's value name.
		UserCoinData data = new UserCoinData(Countries.country_spain, 1);
		data.setNote("Anna");
		activity.getCurrentUser().addCoin(euro, data);
		AlertDialog result = search(activity, "Anna");
		assertEquals(UserHelper.getVisibleName(activity.getCurrentUser()) + " 2019 1 euro",
				((GenericRowItem) result.getListView().getAdapter().getItem(0)).text);
		shadowOf(result).clickOnItem(0);
		AppTestSupport.idle();
		assertSame(Countries.country_spain, activity.getCurrentCountry());
	}

	/** Info menu, "search coins", the text and OK: the dialog of the coins found. */
	private static AlertDialog search(MainActivity activity, String text) {
		AlertDialog search = AppTestSupport.infoItem(activity, 1);
		find(search.getWindow().getDecorView(), EditText.class).setText(text);
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		AlertDialog result = AppTestSupport.latestAlert();
		// A new dialog must now be the latest alert, which shows that the search ran and displayed
		// its result.
		assertNotSame(search, result);
		return result;
	}

	/** Picks a value in a list setting as a tap on the setting and on the entry does. */
	private static void pick(PreferenceActivity screen, String key, String value) {
		ListPreference pref = (ListPreference) screen.findPreference(key);
		click(screen, pref);
		// findIndexOfValue turns the value into its row in the list dialog.
		shadowOf(AppTestSupport.latestAlert()).clickOnItem(pref.findIndexOfValue(value));
		AppTestSupport.idle();
	}

	private static void click(PreferenceActivity screen, Preference pref) {
		ListAdapter root = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < root.getCount(); i++)
			if (root.getItem(i) == pref) screen.getPreferenceScreen().onItemClick(null, null, i, 0);
		AppTestSupport.idle();
	}

	private static TextView firstColumnTitle(MainActivity activity) {
		RecyclerView columns = activity.findViewById(R.id.hscrollview);
		// Child 0 of the column RecyclerView is the first column laid out.
		return columns.getChildAt(0).findViewById(R.id.coinSetTitle);
	}

	private static <T> T find(android.view.View v, Class<T> type) {
		// Searches depth-first, checking the view before its children; the first match wins.
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		return null;
	}
}
