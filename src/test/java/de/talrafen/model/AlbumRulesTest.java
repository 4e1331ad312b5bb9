/*
 * Checks the model rules the album features use, without any UI. It covers how UserCoinDatas and
 * StatisticCoinData count possible and collected coins, how CoinSetKey serialises and survives a
 * UISettings round trip, how a trade is refused above its value limit, how a trade releases
 * entries to keep a minimum, and how coins sort. setUp builds the Database singleton and a fresh
 * User over English preferences, which every test then fills by hand.
 */
package de.talrafen.model;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import de.talrafen.R;
import de.talrafen.util.CoinHelper;
import de.talrafen.util.DialogHelper;
import de.talrafen.util.NoteManager;
import de.talrafen.util.UserHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the album jobs rest on: statistics counts, the coin-set key, a trade's value limit and minimum, and the coin order. */
@RunWith(RobolectricTestRunner.class)
public class AlbumRulesTest {
	private User user;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		CollectingPreferencesGlobal prefs = new CollectingPreferencesGlobal("en");
		// Only the side effect is wanted: the singleton must exist before User and Countries are
		// used.
		Database.getInstance(context, NoteManager.getInstance(context), prefs);
		user = new User(prefs);
	}

	/** A coin counts as possible unless marked not existing; such a coin counts once an entry exists. */
	@Test
	public void notExistingCoinCountsOnlyWithEntry() {
		// The fourth key argument "X" picks a distinct Greek 2002 set whose first coin is marked
		// not existing.
		Coin missing = Countries.country_greece.getCoinSet(new CoinSetKey(Countries.country_greece, 2002, null, "X")).getCoins()[0];
		Coin cent = Countries.country_spain.getCoinSet(new CoinSetKey(Countries.country_spain, 2010, null, null)).getCoins()[0];
		assertTrue(missing.isNotExists());
		UserCoinDatas datas = new UserCoinDatas();
		datas.combine(user, Countries.country_greece, missing, true);
		datas.combine(user, Countries.country_spain, cent, true);
		// With no entries yet, only the Spanish cent counts as possible, and nothing is collected.
		assertEquals(1, datas.getSingletonPossibleCount());
		assertEquals(0, datas.getCollectedPossibleCoins());

		// An entry with count 0 is enough to make the not-existing coin count as possible, but not
		// as collected.
		user.addCoin(missing, new UserCoinData(Countries.country_greece, 0));
		user.addCoin(cent, new UserCoinData(Countries.country_spain, 1));
		user.addCoin(cent, new UserCoinData(Countries.country_spain, 1));
		datas = new UserCoinDatas();
		datas.combine(user, Countries.country_greece, missing, true);
		datas.combine(user, Countries.country_spain, cent, true);
		// Possible becomes 2 once the Greek coin has an entry. Collected is 1, because only the
		// cent is held. The combined count is 2 because the cent has two entries of 1.
		assertEquals(2, datas.getSingletonPossibleCount());
		assertEquals(1, datas.getCollectedPossibleCoins());
		assertEquals(2, datas.getCombined().getCount());
		assertEquals(2, datas.getNominalValue());
		assertFalse(datas.getCoins().get(missing));
		assertEquals("1/2/2", datas.getCountsStr());
		assertEquals("1/2", CoinHelper.getStatCountString(1, 2, 1, false));
	}

	/** A refilled slot replaces its old counts; a sum folds the extra 2-euro slots into slot 8. */
	@Test
	public void statisticSlotsReplaceAndFold() {
		Coin cent = Countries.country_spain.getCoinSet(new CoinSetKey(Countries.country_spain, 2010, null, null)).getCoins()[0];
		user.addCoin(cent, new UserCoinData(Countries.country_spain, 1));
		StatisticCoinData column = new StatisticCoinData();
		// Slot 0 is filled twice, so the second set of counts replaces the first: three slots of 1
		// give 3, not 4.
		for (int slot : new int[] { 0, 0, 9, 10 }) {
			UserCoinDatas datas = new UserCoinDatas();
			datas.combine(user, Countries.country_spain, cent, true);
			column.set(slot, datas);
		}
		assertEquals(3, column.getSingletonPossibleCount());
		assertEquals(3, column.getCollectedPossibleCoins());
		StatisticCoinData country = new StatisticCoinData();
		country.sum(column);
		// Summing the column twice doubles every count, 3 to 6. Slots 9 and 10 fold into slot 8,
		// giving 2 times 2 equals 4 there.
		country.sum(column);
		assertEquals(6, country.getCollectedPossibleCoins());
		assertEquals(4, country.getUserCoinDatas(8).getSingletonPossibleCount());
		assertEquals("2/2", country.getCountsStr(0));
		// After folding, slot 9 keeps nothing, so its counts string is empty.
		assertEquals("", country.getCountsStr(9));
	}

	/** A key built anew equals the catalogue's, and survives the UI settings string and the prefs name. */
	@Test
	public void coinSetKeyRoundTrips() {
		CoinSet set = Countries.country_greece.getCoinSet(new CoinSetKey(Countries.country_greece, 2002, null, "X"));
		CoinSetKey key = set.getKey();
		CoinSetKey group = new CoinSetKey(Countries.country_germany, 2005, null, null);
		assertEquals(new CoinSetKey(Countries.country_greece, 2002, null, "X").hashCode(), key.hashCode());
		// The third and fourth constructor arguments are not interchangeable: "X" in the third
		// place builds a different key.
		assertNotEquals(new CoinSetKey(Countries.country_greece, 2002, "X", null), key);
		// A null part is written as "-" in the serialised key and in the derived prefs name.
		assertEquals("gr;2002;-;X", key.getSerString());
		assertEquals("ui_Main_coinset_gr_2002_-_X", DialogHelper.getUiCoinSetPrefsName("Main", key));

		UISettings ui = new UISettings();
		ui.mintGroups.put(group, new UIMintGroupSetting());
		ui.mintGroups.get(group).opened = true;
		ui.uiCoinSets.put(key, new UICoinSetViewSetting());
		ui.uiCoinSets.get(key).useBackgroundColor = true;
		ui.uiCoinSets.get(key).backgroundColor = 0xFFCCFFCC;
		UISettings read = CoinHelper.getUISettingsFromString(ui.getSerString());
		assertTrue(read.mintGroups.get(new CoinSetKey(Countries.country_germany, 2005, null, null)).opened);
		UICoinSetViewSetting colour = read.uiCoinSets.get(new CoinSetKey(Countries.country_greece, 2002, null, "X"));
		assertTrue(colour.useBackgroundColor);
		assertEquals(0xFFCCFFCC, colour.backgroundColor);
		// The key read back from the string finds the very CoinSet object of the catalogue, not
		// only an equal one.
		assertSame(set, Countries.country_greece.getCoinSet(read.uiCoinSets.keySet().iterator().next()));
		// A non-numeric year makes the whole settings string unreadable, and the parser returns
		// null.
		assertEquals(null, CoinHelper.getUISettingsFromString("mintGroups=gr;x;-;-;true\t"));
	}

	/** A trade of 11.50 euros is above the limit of 10 euros, and the message says so in euros. */
	@Test
	public void tradeValueLimitInEuros() {
		Context context = RuntimeEnvironment.getApplication();
		UserHelper.getInstance("me");
		User partner = new User(user.getCollectingPreferences().globalPrefs);
		// Zero coins to keep means every added coin goes into the trade value.
		partner.getCollectingPreferences().prefTradingCoinsToKeep = 0;
		TradingUser trade = new TradingUser(new CompareUser(user, partner));
		Coin[] coins = Countries.country_spain.getCoinSet(new CoinSetKey(Countries.country_spain, 2010, null, null)).getCoins();
		// Five of coin 7, one of coin 6 and one of coin 5, all uncirculated, add up to 11.50
		// against a limit of 10.00.
		for (int i : new int[] { 7, 7, 7, 7, 7, 6, 5 }) {
			UserCoinData data = new UserCoinData(Countries.country_spain, 1);
			data.setCoinCondition(CoinCondition.UNCIRCULATED);
			partner.addCoin(coins[i], data);
			trade.addCoin(coins[i], data);
		}
		assertFalse(CoinHelper.checkConfirmTradePreRequisits(context, trade));
		// The refusal is reported through NoteManager, and the first notification carries both
		// amounts formatted with two decimals and the euro sign.
		assertEquals(context.getString(R.string.trade_exceeds_value_limit, "11.50", "10.00", "\u20ac"),
				NoteManager.getInstance().getNotifications().get(0).getMessage());
	}

	/** Keeping the minimum releases each trade entry of a coin once, and no more entries than the trade holds. */
	@Test
	public void tradeReleasesEachEntryOnceToKeepTheMinimum() {
		UserHelper.getInstance("me");
		User partner = new User(user.getCollectingPreferences().globalPrefs);
		// The partner must keep 3, but the trade holds only 2 entries of the coin, so both are
		// released and no more.
		partner.getCollectingPreferences().prefTradingCoinsToKeep = 3;
		TradingUser trade = new TradingUser(new CompareUser(user, partner));
		Coin cent = Countries.country_spain.getCoinSet(new CoinSetKey(Countries.country_spain, 2010, null, null)).getCoins()[0];
		for (int i = 0; i < 2; i++) {
			UserCoinData data = new UserCoinData(Countries.country_spain, 1);
			partner.addCoin(cent, data);
			trade.addCoin(cent, data);
		}
		List<UserCoinData> released = trade.getRemovedTradingCoins().getOrCreateUserCoinDatas(cent);
		assertEquals(2, released.size());
		// The two released entries are different objects: no entry is released twice.
		assertNotSame(released.get(0), released.get(1));
	}

	/** The trade baskets list coins in catalogue order, each coin once: a lower value comes first. */
	@Test
	public void coinOrderIsConsistent() {
		Coin[] coins = Countries.country_spain.getCoinSet(new CoinSetKey(Countries.country_spain, 2010, null, null)).getCoins();
		// The TreeSet uses the comparator for both order and equality, so the duplicate coins[1]
		// is dropped and coins[0] comes first.
		TreeSet<Coin> basket = new TreeSet<>(CoinHelper.getCoinComparator());
		basket.addAll(Arrays.asList(coins[1], coins[0], coins[1]));
		assertEquals(Arrays.asList(coins[0], coins[1]), new ArrayList<>(basket));
	}
}
