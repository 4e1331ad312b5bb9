/*
 * Checks the coin catalogue that Database builds from Countries under Robolectric: one standard
 * set per country and year, Germany's mint group, commemorative coins and series flags, and
 * loading a collection file whose lines use several older layouts. setUp obtains the Database
 * through getInstance before every test. The tests then read sets straight from the Country
 * objects by CoinSetKey, so they rely on getInstance having filled those sets first.
 */
package de.talrafen.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.talrafen.util.CalendarHelper;
import de.talrafen.util.NoteManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The coin catalogue as Database builds it for the app (issue 5).
 */
@RunWith(RobolectricTestRunner.class)
public class CoinDatabaseTest {
    private Context context;
    private Database db;

    @Before
    public void setUp() {
        // Robolectric's application serves as the Context for both the NoteManager and the
        // Database.
        context = RuntimeEnvironment.getApplication();
        db = Database.getInstance(context, NoteManager.getInstance(context), new CollectingPreferencesGlobal("en"));
    }

    @Test
    public void everyCountryHasOneSetOfEightCoinsForEveryYear() {
        for (Country country : Countries.countries) {
            for (int year = country.getStartYear(); year <= CalendarHelper.getMaxAppYear(); year++) {
                // Counts this year's sets without a special title; the assertion wants exactly
                // one, so a missing or a doubled standard set both fail, with country and year in
                // the message.
                int sets = 0;
                for (CoinSet set : country.getCoinSets(year)) {
                    sets += set.getSpecialTitle() == null ? 1 : 0;
                }
                assertEquals(country + " " + year, 1, sets);
                Coin[] coins = country.getCoinSet(new CoinSetKey(country, year, null, null)).getCoins();
                // Slots 0 to 7 are the eight regular coins and each needs an image resource; slot
                // 8 is optional, but when present it must carry a positive value.
                for (int i = 0; i < 8; i++) {
                    assertNotEquals(country + " " + year + " " + i, 0, coins[i].getResId());
                }
                assertTrue(coins[8] == null || coins[8].getValue() > 0);
            }
            // Year 0 must also resolve to a set for every country.
            assertNotNull(country.getCoinSet(new CoinSetKey(country, 0, null, null)));
        }
        assertNotNull(Countries.country_greece.getCoinSet(new CoinSetKey(Countries.country_greece, 2002, null, "X")));
        // The common image for slot 8 must exist as well.
        assertTrue(db.getCommonImageResId(8) != 0);
    }

    @Test
    public void germanyHasMintGroupOfFiveMints() {
        // The first set Germany lists for 2010 is the mint group, not one mint's own set.
        CoinSet group = Countries.country_germany.getCoinSets(2010).get(0);
        assertTrue(group.isMintGroup());
        ArrayList<String> titles = new ArrayList<String>();
        for (CoinSet set : ((CoinSetMintGroup) group).getCoinSets()) {
            titles.add(set.getCommonTitle());
        }
        // Order matters: the child sets must come as A, D, F, G, J.
        assertEquals(Arrays.asList("A", "D", "F", "G", "J"), titles);
    }

    @Test
    public void commemorativesLandInTheirSetsWithTitles() {
        Country de = Countries.country_germany;
        SpecialEuroCoin coin = (SpecialEuroCoin) de.getCoinSet(new CoinSetKey(de, 2007, "J", null)).getCoin(200, "RV");
        assertEquals("50 years of the Treaty of Rome", context.getString(coin.getTitleResId()));
        assertTrue(coin.getIs2ECC());
        Country va = Countries.country_vatican;
        // Vatican's 2007 standard set has no 200 coin titled RV, so getCoin returns null rather
        // than a coin of another country.
        assertNull(va.getCoinSet(new CoinSetKey(va, 2007, null, null)).getCoin(200, "RV"));
        Coin other = de.getCoinSet(new CoinSetKey(de, 2016, null, null)).getCoin(500, "BP");
        assertFalse(other.getIs2ECC());
        // Not a 2 euro commemorative, yet it still needs a short title resource.
        assertNotEquals(0, other.getShortTitleResId());
    }

    @Test
    public void collectionFileWithCatalogueCoinsLoads() throws Exception {
        // Named with Database.MY_FILENAME_PREFIX; the eight lines below mix the layouts of
        // versions 94, 50, 80 and 90, one coin each.
        File file = new File(context.getCacheDir(), Database.MY_FILENAME_PREFIX + "catalogue.txt");
        FileWriter writer = new FileWriter(file);
        writer.write("94;-;-;EUR;de;2008;F;-;-;50;-;1;-;-;-;-;-;0\n"
                + "94;-;-;EUR;de;2006;A;-;X;200;-;1;-;-;-;-;-;0\n"
                + "94;-;-;EUR;si;2007;-;-;RV;200;-;1;-;-;-;-;-;0\n"
                + "94;-;-;EUR;de;2016;-;-;BP;500;-;1;-;-;-;-;-;0\n"
                + "94;-;-;EUR;gr;2002;-;X;-;20;-;1;-;-;-;-;-;0\n"
                + "50;-;EUR;va;2005;-;-;-;10;1;-;-;-;-;-\n"
                + "80;-;-;EUR;au;2015;-;-;X;200;-;1;-;-;-;-;-\n"
                + "90;-;-;EUR;it;2018;-;-;Y;200;-;1;-;-;-;-;-;0\n");
        writer.close();
        User user = db.readUser(new User(new CollectingPreferencesGlobal("en")), file);
        assertFalse(user.isLoadErrorOccured());
        // Eight lines give eight distinct coin keys, so no line was dropped and none merged with
        // another.
        assertEquals(8, user.getCoins().size());
        Country au = Countries.country_austria;
        // The Austrian 2015 line titled X under version 80 is found as the 2016 coin titled X.
        assertTrue(user.getCoins().containsKey(au.getCoinSet(new CoinSetKey(au, 2016, null, null)).getCoin(200, "X")));
        Country it = Countries.country_italy;
        // The Italian 2018 line titled Y under version 90 lands on the coin titled X.
        assertTrue(user.getCoins().containsKey(it.getCoinSet(new CoinSetKey(it, 2018, null, null)).getCoin(200, "X")));
    }

    @Test
    public void seriesAreRegisteredBeforeTheSetsAreBuilt() {
        Country be = Countries.country_belgium;
        // Belgium 2014 is a series set and 2013 is not, and Spain's 2015 series covers slots 6 and
        // 7, so the sets already know their series once built.
        assertTrue(be.getCoinSet(new CoinSetKey(be, 2014, null, null)).isSeries());
        assertFalse(be.getCoinSet(new CoinSetKey(be, 2013, null, null)).isSeries());
        Country es = Countries.country_spain;
        assertEquals(Arrays.asList(6, 7), es.getCoinSet(new CoinSetKey(es, 2015, null, null)).getSeries().coinIdxs);
    }
}
