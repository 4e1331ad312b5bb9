/*
 * Drives the running app through MainActivity under Robolectric the way a user would, one test per
 * album job: tapping coin slots, editing entries in the coin dialog, long clicks, the lock mode,
 * the EU overview, German mint groups, the summary row, statistics, back navigation and the
 * newest-coins list. Each test starts the app with AppTestSupport.startApp, which opens on Spain
 * with editing locked, finds columns through set, lays them out through itemView and taps views by
 * resource id. After every click that posts work, AppTestSupport.idle runs it, and latestAlert
 * returns the newest dialog, so a test expecting no new dialog compares it with the one seen
 * before.
 */
package de.talrafen.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import de.talrafen.AppTestSupport;
import de.talrafen.R;
import de.talrafen.model.Coin;
import de.talrafen.model.CoinCondition;
import de.talrafen.model.Countries;
import de.talrafen.model.Country;
import de.talrafen.model.Database;
import de.talrafen.model.SpecialEuroCoin;
import de.talrafen.model.User;
import de.talrafen.model.UserCoinData;
import de.talrafen.util.NoteManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

	/** Job 1: a tap while locked only explains how to unlock; unlocked, taps collect the coins. */
	@Test
	public void tapMarksCoinsCollected() {
		MainActivity activity = AppTestSupport.startApp();
		User user = activity.getCurrentUser();
		// The 2010 column of the starting country, Spain.
		CoinSetView set = set(activity, 2010);
		Coin cent = set.coinSet.getCoins()[0], euro = set.coinSet.getCoins()[7];
		// Editing starts locked, so this first tap only raises the unlock hint and collects
		// nothing.
		slot(activity, set, 0).performClick();
		AppTestSupport.idle();
		assertEquals(activity.getString(R.string.how_to_unlock), ShadowToast.getTextOfLatestToast());
		assertFalse(user.hasCoin(cent));

		collect(activity, set, 0, 7);
		assertTrue(user.hasCoin(cent) && user.hasCoin(euro));
		// Slot 7 now counts one collected coin, and the summary statistics start with 2 for the
		// two coins.
		assertEquals(1, set.holderData.userCoinDatas.get(7).getCollectedPossibleCoins());
		assertTrue(stat(activity.findViewById(R.id.common_coin_set)).startsWith("2/"));
	}

	/** Job 2: the coin dialog keeps the entry on a bad number, then stores date, amounts, note, condition; an entry without a date opens too. */
	@Test
	public void coinDialogEditsEntry() throws Exception {
		MainActivity activity = AppTestSupport.startApp();
		CoinSetView set = set(activity, 2010);
		Coin euro = set.coinSet.getCoins()[7];
		collect(activity, set, 7);
		AlertDialog dialog = openCoin(activity, set, 7);
		((EditText) dialog.findViewById(R.id.paid)).setText("abc");
		// Moving on with abc as the paid amount must be rejected: the toast appears and the dialog
		// stays open.
		dialog.findViewById(R.id.btn_next_coin).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid number"));
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.paid)).setText("1,5");
		((EditText) dialog.findViewById(R.id.value)).setText("2.25");
		((EditText) dialog.findViewById(R.id.note)).setText("mint bag");
		dialog.findViewById(R.id.btnCoinCondition).performClick();
		AppTestSupport.idle();
		// Picks the second entry of the condition list, which the assertion below expects to be
		// UNCIRCULATED.
		item(AppTestSupport.latestAlert(), 1);
		// Confirming stores the fields: 1,5 with a comma is read as 1.5 paid, and the note reaches
		// the collection file on disk.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();

		UserCoinData data = activity.getCurrentUser().getCoins().get(euro).get(0);
		assertEquals(1.5, data.getPaid(), 0);
		assertEquals(2.25, data.getValue(), 0);
		assertEquals(CoinCondition.UNCIRCULATED, data.getCoinCondition());
		assertTrue(read(collectionFile(activity)).contains("mint bag"));
		// After saving, the slot's coin text gains an asterisk.
		assertTrue(((TextView) slot(activity, set, 7).findViewById(R.id.coinTextView)).getText().toString().contains("*"));

		// An entry without a date, as an imported file can hold, shows no date and can be given one.
		addUndated(activity, euro);
		// The coin now holds two entries, so btn_next_coin moves from the dated entry to the
		// undated one, whose date field shows empty.
		dialog = openCoin(activity, set, 7);
		dialog.findViewById(R.id.btn_next_coin).performClick();
		assertEquals("", ((TextView) dialog.findViewById(R.id.addedDate)).getText().toString());
		// The date button must still open a DatePickerDialog for an entry whose date is null.
		dialog.findViewById(R.id.btnDate).performClick();
		AppTestSupport.idle();
		assertTrue(AppTestSupport.latestAlert() instanceof DatePickerDialog);
	}

	/** Job 3: another copy is added, then copies are removed until the coin and its dialog are gone; over several coins a new copy is the one shown. */
	@Test
	public void coinDialogAddsAndRemovesCopies() {
		MainActivity activity = AppTestSupport.startApp();
		User user = activity.getCurrentUser();
		CoinSetView set = set(activity, 2010);
		Coin cent = set.coinSet.getCoins()[0];
		collect(activity, set, 0);
		AlertDialog dialog = openCoin(activity, set, 0);
		// Adds a second copy of the cent from within its open dialog.
		dialog.findViewById(R.id.btn_new_coin).performClick();
		assertEquals(2, user.getCoinCount(cent));
		// Each pass deletes one copy and confirms the prompt: the count goes 2, 1, 0, and removing
		// the last copy closes the coin dialog.
		for (int left = 1; left >= 0; left--) {
			dialog.findViewById(R.id.btn_delete_coin).performClick();
			AppTestSupport.idle();
			AppTestSupport.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppTestSupport.idle();
			assertEquals(left, user.getCoinCount(cent));
		}
		assertFalse(dialog.isShowing());
		assertFalse(user.hasCoin(cent));
		assertEquals(0, set.holderData.userCoinDatas.get(0).getCollectedPossibleCoins());

		// In a dialog over several coins, the new copy of the tapped coin is the entry shown.
		collect(activity, set, 0, 1);
		// Opens one dialog over the cent and slot 1's coin, starting at index 0 on the cent.
		activity.getDialogHelper().showDlgUserCoinData(cent, true, new ArrayList<>(Arrays.asList(cent, set.coinSet.getCoins()[1])), 0, null);
		AlertDialog several = AppTestSupport.latestAlert();
		several.findViewById(R.id.btn_new_coin).performClick();
		// The cent gains a second copy, so three entries exist and the new copy is shown as the
		// second of them, 2 / 3.
		assertEquals("2 / 3", ((TextView) several.findViewById(R.id.coin_index)).getText().toString());
	}

	/** Job 8: a long click on a commemorative shows its catalogue details; on a standard coin, the hint. */
	@Test
	public void longClickShowsCoinDetails() {
		MainActivity activity = AppTestSupport.startApp();
		CoinSetView set = set(activity, 2015);
		// The search starts after the eight standard slots and stops at the first SpecialEuroCoin
		// in the 2015 column.
		int k = 8;
		while (!(set.coinSet.getCoins()[k] instanceof SpecialEuroCoin)) k++;
		SpecialEuroCoin coin = (SpecialEuroCoin) set.coinSet.getCoins()[k];
		// performLongClick must report the event as handled.
		assertTrue(slot(activity, set, k).performLongClick());
		AppTestSupport.idle();
		AlertDialog details = AppTestSupport.latestAlert();
		assertEquals(activity.getString(coin.getTitleResId()), ((TextView) details.findViewById(R.id.title_text)).getText().toString());
		// Each pair maps a text view of the details dialog to the coin's resource, so volume, date
		// and description are all checked against the catalogue strings.
		for (int[] line : new int[][]{{R.id.issuing_volume_text, coin.getVolumeResId()}, {R.id.issuing_date_text, coin.getDateResId()}, {R.id.description_text, coin.getDescResId()}})
			assertEquals(activity.getString(line[1]), ((TextView) details.findViewById(line[0])).getText().toString());

		assertTrue(slot(activity, set, 0).performLongClick());
		AppTestSupport.idle();
		// A standard coin opens no details: the latest dialog is still the commemorative's, and
		// the toast repeats the unlock hint.
		assertSame(details, AppTestSupport.latestAlert());
		assertEquals(activity.getString(R.string.how_to_unlock), ShadowToast.getTextOfLatestToast());
	}

	/** Job 10: unlocking allows collecting, locking writes the collection; the EU year view stays locked. */
	@Test
	public void editModeLocksAndUnlocks() throws Exception {
		MainActivity activity = AppTestSupport.startApp();
		assertTrue(activity.getModeLocked());
		// Collecting through the helper unlocks first, so the mode is open afterwards.
		collect(activity, set(activity, 2010), 0);
		assertFalse(activity.getModeLocked());
		// Locking again saves the collection, which must now hold a Spanish 2010 line.
		AppTestSupport.menu(activity, R.id.action_mode);
		assertTrue(activity.getModeLocked());
		assertTrue(read(collectionFile(activity)).contains(";es;2010;"));

		pickCountry(activity, Countries.country_EU);
		// Switches the EU view to its year view, where the mode can't be unlocked; the menu leaves
		// it locked and posts a notification instead.
		summaryFlag(activity).performClick();
		AppTestSupport.idle();
		AppTestSupport.menu(activity, R.id.action_mode);
		assertTrue(activity.getModeLocked());
		assertEquals(activity.getString(R.string.mode_unlock_not_in_multiuser_or_eu), lastNote());
	}

	/** Job 12: the EU flag switches country view and year view, both counting my coin; a column flag opens that country. */
	@Test
	public void euOverviewSwitchesViews() {
		MainActivity activity = AppTestSupport.startApp();
		// One Spanish 2010 cent gives each view something to count.
		collect(activity, set(activity, 2010), 0);
		pickCountry(activity, Countries.country_EU);
		assertFalse(activity.getEuViewAsYearView());
		CoinSetView first = activity.getCoinSetViews().get(0);
		Country country = first.coinSet.getCountry();
		// In the EU country view each column is one country, and only Spain's shows the collected
		// cent in slot 0.
		for (CoinSetView v : activity.getCoinSetViews())
			assertEquals(v.coinSet.getCountry() == Countries.country_spain ? 1 : 0, v.holderData.userCoinDatas.get(0).getCollectedPossibleCoins());
		summaryFlag(activity).performClick();
		AppTestSupport.idle();
		assertTrue(activity.getEuViewAsYearView());
		// In the year view each column is a year and slot 0 lists the countries holding that coin:
		// Spain for 2010, none for 2011.
		assertTrue(set(activity, 2010).holderData.userCoinDatas.get(0).getCountries().contains(Countries.country_spain));
		assertTrue(set(activity, 2011).holderData.userCoinDatas.get(0).getCountries().isEmpty());
		summaryFlag(activity).performClick();
		AppTestSupport.idle();
		assertFalse(activity.getEuViewAsYearView());

		first = activity.getCoinSetViews().get(0);
		// The first column's flag opens its country, noted before the round trip so the two can be
		// compared.
		itemView(activity, first).findViewById(R.id.flag).performClick();
		AppTestSupport.idle();
		assertSame(country, activity.getCurrentCountry());
	}

	/** Job 13: the summary button opens all German mint groups; a group's own button closes it again. */
	@Test
	public void mintGroupsExpandAndCollapse() {
		MainActivity activity = AppTestSupport.startApp();
		pickCountry(activity, Countries.country_germany);
		// Takes the first mint-group column Germany shows.
		CoinSetView group = null;
		for (CoinSetView v : activity.getCoinSetViews())
			if (group == null && v.isMintGroup()) group = v;
		// A null viewColumnNumber marks a column not shown: collapsed, the group has a column and
		// its children have none.
		assertNotNull(group.holderData.viewColumnNumber);
		CoinSetView child = group.childCoinSetViews.get(0);
		assertNull(child.holderData.viewColumnNumber);

		// The summary button expands every group: the group's column goes and its first child gets
		// one.
		activity.findViewById(R.id.common_coin_set).findViewById(R.id.btnExpandCollapse).performClick();
		AppTestSupport.idle();
		assertNull(group.holderData.viewColumnNumber);
		assertNotNull(child.holderData.viewColumnNumber);

		// The child's own button collapses the group back.
		itemView(activity, child).findViewById(R.id.btnExpandCollapse).performClick();
		AppTestSupport.idle();
		assertNotNull(group.holderData.viewColumnNumber);
		assertNull(child.holderData.viewColumnNumber);
	}

	/** Job 14: a summary coin lists the collected coins of that value; in the EU view, their countries. */
	@Test
	public void summaryRowListsCollectedCoins() {
		MainActivity activity = AppTestSupport.startApp();
		collect(activity, set(activity, 2010), 0);
		collect(activity, set(activity, 2011), 0);
		// Kept to show that tapping the uncollected second summary coin opens no new dialog.
		AlertDialog before = AppTestSupport.latestAlert();
		summaryCoin(activity, 1).performClick();
		AppTestSupport.idle();
		assertSame(before, AppTestSupport.latestAlert());
		summaryCoin(activity, 0).performClick();
		AppTestSupport.idle();
		AlertDialog coins = AppTestSupport.latestAlert();
		// Two entries, one for each collected cent from 2010 and 2011; choosing one closes the
		// list.
		assertEquals(2, coins.getListView().getAdapter().getCount());
		item(coins, 0);
		assertFalse(coins.isShowing());

		pickCountry(activity, Countries.country_EU);
		summaryCoin(activity, 0).performClick();
		AppTestSupport.idle();
		AlertDialog countries = AppTestSupport.latestAlert();
		// In the EU view the same summary coin lists countries instead, only Spain, and choosing
		// it opens Spain.
		assertEquals(1, countries.getListView().getAdapter().getCount());
		item(countries, 0);
		assertSame(Countries.country_spain, activity.getCurrentCountry());
	}

	/** Job 15: column and country statistics count the collected coins; a tap shows the country figures. */
	@Test
	public void statisticsCountColumnAndCountry() {
		MainActivity activity = AppTestSupport.startApp();
		CoinSetView set = set(activity, 2010);
		collect(activity, set, 0, 7);
		// Slots 0 and 7 make 2 of 8 coins, and their values 0.01 and 2.00 add up to the 2.01 in
		// the second field.
		assertTrue(stat(itemView(activity, set)).startsWith("2/8|2.01|"));
		// Tapping the summary statistics shows a dialog whose message contains the same total.
		activity.findViewById(R.id.common_coin_set).findViewById(R.id.coinSetStatistics).performClick();
		AppTestSupport.idle();
		String message = shadowOf(AppTestSupport.latestAlert()).getMessage().toString();
		assertTrue(message.contains("2.01"));
	}

	/** Job 17: back returns through year view, EU, and countries; with no history it does nothing. */
	@Test
	public void backWalksHistory() {
		MainActivity activity = AppTestSupport.startApp();
		// Back with no history changes nothing and doesn't finish the activity.
		activity.onBackPressed();
		assertSame(Countries.country_spain, activity.getCurrentCountry());
		assertFalse(activity.isFinishing());
		pickCountry(activity, Countries.country_germany);
		pickCountry(activity, Countries.country_EU);
		summaryFlag(activity).performClick();
		AppTestSupport.idle();
		assertTrue(activity.getEuViewAsYearView());

		// Back first leaves the year view for the EU country view, then returns to Germany and to
		// Spain, in reverse order of visiting.
		activity.onBackPressed();
		assertFalse(activity.getEuViewAsYearView());
		assertTrue(activity.isEU());
		activity.onBackPressed();
		assertSame(Countries.country_germany, activity.getCurrentCountry());
		activity.onBackPressed();
		assertSame(Countries.country_spain, activity.getCurrentCountry());
	}

	/** Job 19: the newest added coins of the collection (an entry without a date among them) are listed and a pick opens the coin's country. */
	@Test
	public void newestAddedCoinsOpenTheirCountry() {
		MainActivity activity = AppTestSupport.startApp();
		// With no coins the entry opens nothing new, so the info dialog stays the latest.
		AlertDialog info = newestAddedCoins(activity);
		assertSame(info, AppTestSupport.latestAlert());

		collect(activity, set(activity, 2010), 0, 7);
		// Two coins with three entries between them, one undated, must give a list of two rows.
		addUndated(activity, set(activity, 2010).coinSet.getCoins()[0]);
		// Locks again and moves to Germany, so the pick below must switch the country back to
		// Spain.
		AppTestSupport.menu(activity, R.id.action_mode);
		pickCountry(activity, Countries.country_germany);
		newestAddedCoins(activity);
		AlertDialog coins = AppTestSupport.latestAlert();
		assertEquals(2, coins.getListView().getAdapter().getCount());
		item(coins, 1);
		assertSame(Countries.country_spain, activity.getCurrentCountry());
	}

	/** Opens collection, info, newest added coins; returns the info dialog. */
	private static AlertDialog newestAddedCoins(MainActivity activity) {
		// The fourth item of the collection menu opens the info dialog; its third content child is
		// the newest-coins entry.
		AppTestSupport.menu(activity, R.id.action_collection);
		item(AppTestSupport.latestAlert(), 3);
		AlertDialog info = AppTestSupport.latestAlert();
		((ViewGroup) info.findViewById(R.id.content)).getChildAt(2).performClick();
		AppTestSupport.idle();
		return info;
	}

	private static CoinSetView set(MainActivity activity, int year) {
		// Mint-group columns are skipped so a year yields a plain column; no match fails the test.
		for (CoinSetView v : activity.getCoinSetViews())
			if (v.coinSet != null && v.coinSet.getYear() == year && !v.isMintGroup()) return v;
		throw new AssertionError("no column " + year);
	}

	/** Unlocks if needed and taps the given slots of a column. */
	private static void collect(MainActivity activity, CoinSetView set, int... slots) {
		// action_mode toggles the lock, so it is pressed only while locked; idle runs once after
		// all taps.
		if (activity.getModeLocked()) AppTestSupport.menu(activity, R.id.action_mode);
		for (int k : slots) slot(activity, set, k).performClick();
		AppTestSupport.idle();
	}

	/** Adds an entry without a date, as an imported collection file can hold. */
	private static void addUndated(MainActivity activity, Coin coin) {
		UserCoinData undated = new UserCoinData(coin.getCountry(), 1);
		// With null the entry has no added date, which the coin dialog and the newest list must
		// both handle.
		undated.setAddedDate(null);
		activity.getCurrentUser().addCoin(coin, undated);
	}

	private static AlertDialog openCoin(MainActivity activity, CoinSetView set, int k) {
		slot(activity, set, k).performClick();
		AppTestSupport.idle();
		return AppTestSupport.latestAlert();
	}

	/** The column's view after scrolling it into the album. */
	private static View itemView(MainActivity activity, CoinSetView set) {
		RecyclerView columns = activity.findViewById(R.id.hscrollview);
		// Scrolling only requests a layout; the explicit measure and layout at the current size
		// run it now, so the column's holder is bound before its itemView is returned.
		columns.scrollToPosition(set.holderData.viewColumnNumber);
		columns.measure(View.MeasureSpec.makeMeasureSpec(columns.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(columns.getHeight(), View.MeasureSpec.EXACTLY));
		columns.layout(columns.getLeft(), columns.getTop(), columns.getRight(), columns.getBottom());
		return set.viewHolder.itemView;
	}

	private static View slot(MainActivity activity, CoinSetView set, int k) {
		// imageViewIds maps a slot index to its view id inside a column.
		return itemView(activity, set).findViewById(CoinSetView.imageViewIds[k]);
	}

	private static View summaryCoin(MainActivity activity, int k) {
		// The same slot ids inside the summary row common_coin_set; the click goes to the coin's
		// text view.
		return activity.findViewById(R.id.common_coin_set).findViewById(CoinSetView.imageViewIds[k]).findViewById(R.id.coinTextView);
	}

	private static View summaryFlag(MainActivity activity) {
		return activity.findViewById(R.id.common_coin_set).findViewById(R.id.flag);
	}

	private static String stat(View column) {
		LinearLayout stat = column.findViewById(R.id.coinSetStatistics);
		StringBuilder sb = new StringBuilder();
		// Joins the statistics texts with a trailing bar each, so callers can match a prefix such
		// as 2/8|2.01|.
		for (int i = 0; i < stat.getChildCount(); i++) sb.append(((TextView) stat.getChildAt(i)).getText()).append('|');
		return sb.toString();
	}

	private static void pickCountry(MainActivity activity, Country country) {
		// Uses the same sorted order as the country dialog, so the country's index is its list
		// position.
		Country[] countries = Database.getInstance().getSortedCountries(true, activity.getCurrentUser());
		AppTestSupport.menu(activity, R.id.action_country);
		item(AppTestSupport.latestAlert(), Arrays.asList(countries).indexOf(country));
	}

	private static void item(AlertDialog dialog, int position) {
		// Clicks the list item through the Robolectric shadow, then idles so the dialog's handler
		// runs.
		shadowOf(dialog).clickOnItem(position);
		AppTestSupport.idle();
	}

	private static String lastNote() {
		// Reads the message of the first notification in NoteManager's list.
		return NoteManager.getInstance().getNotifications().get(0).getMessage();
	}

	private static File collectionFile(MainActivity activity) {
		// Same naming as the app's own collection files: euro_coin_list_ plus the user's name.
		return new File(activity.getFilesDir(), "euro_coin_list_" + activity.getCurrentUser().getName() + ".txt");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
