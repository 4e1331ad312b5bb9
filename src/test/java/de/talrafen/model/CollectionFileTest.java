/*
 * Round-trips a user's collection through Database.saveUser and readUser, reads header-only files
 * to check owner, members and default preferences, and feeds single coin lines of old layouts to
 * CoinHelper.getCoinFromString. The helpers build each piece: line formats a coin line for a
 * version, parse and coin run it through the parser into a fresh User, text renders a user as
 * saved text, and file writes a test file into the app's files directory. All reads go through the
 * Database that getInstance returns for the Robolectric application.
 */
package de.talrafen.model;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import de.talrafen.AppTestSupport;
import de.talrafen.util.CoinHelper;
import de.talrafen.util.NoteManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The collection file: Database writes and reads it (header lines, coin lines, member lines), and the coin
 * line parser reads the lines of older app versions by their version number.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionFileTest {
	/**
	 * Country, year, three dash fields and the value 200: the coin part that line wraps in each
	 * version's layout.
	 */
	private static final String ES = "es;2010;-;-;-;200";

	/** Headers and coin lines with date, paid, value, note, index, condition, photo and trade block read back as written. */
	@Test
	public void collectionReadsBackAsWritten() throws Exception {
		Database db = AppTestSupport.startApp().getDatabase();
		// The user name becomes part of the saved file name, euro_coin_list_Round.txt, which is
		// read back below.
		User user = db.createUser("Round");
		user.setPublicName("Joe");
		CollectingPreferences prefs = user.getCollectingPreferences();
		prefs.prefCollectYears = false;
		prefs.prefCollectGermanMints = false;
		prefs.prefCollectGreece2002ForeignMints = true;
		prefs.prefCollectOtherSpecialCoins = false;
		prefs.prefDontCollectStandardCoins = true;
		prefs.prefCollectCommemorativeCoins = true;
		prefs.prefCollectSeries = true;
		prefs.prefTradingCoinsToKeep = 2;
		Coin coin = Countries.country_spain.getCoinSet(new CoinSetKey(Countries.country_spain, 2010, null, null)).getCoin(200, null);
		UserCoinData data = new UserCoinData(Countries.country_spain, 1);
		data.setAddedDate(UserCoinData.sdf.parse("2010-12-24"));
		data.setPaid(2.5);
		data.setValue(3.0);
		data.setNote("from Madrid");
		data.setCoinCondition(CoinCondition.UNCIRCULATED);
		data.setCoinImageFile(new File(context().getFilesDir(), "photo.png"));
		data.setBlockTrading(true);
		user.addCoin(coin, data);
		// A second entry with count -1 checks that a negative count survives the round trip as its
		// own entry.
		user.addCoin(coin, new UserCoinData(Countries.country_spain, -1));
		db.saveUser(user);

		User back = db.readUser(new User(new CollectingPreferencesGlobal("en")), new File(context().getFilesDir(), "euro_coin_list_Round.txt"));
		String text = text(db, back);
		// The reread user must render exactly as the original, so any field lost or changed on
		// reading shows up as a difference in the text.
		assertEquals(text(db, user), text);
		// After XM and XU come XP with the public name, then one line per preference in the order
		// set above: XY N, XG N, XH Y, XZ N, XN Y, XC Y, XS Y, and XK carrying the 2 coins to
		// keep.
		assertTrue(text.startsWith("XMN\nXU" + user.getUcid() + "\nXPJoe\nXYN\nXGN\nXHY\nXZN\nXNY\nXCY\nXSY\nXK2\n"));
		assertTrue(back.isMyCollection());
		UserCoinData read = back.getCoins().get(coin).get(0);
		assertEquals("2010-12-24;2.5;3.0;from Madrid", read.getAddedDateStr() + ";" + read.getPaid() + ";" + read.getValue() + ";" + read.getNote());
		assertEquals(CoinCondition.UNCIRCULATED, read.getCoinCondition());
		assertEquals("photo.png", read.getCoinImageFile().getName());
		assertTrue(read.isBlockTrading());
		assertEquals(-1, back.getCoins().get(coin).get(1).getCount());
	}

	/** The file name decides ownership, XO names the owner, missing G/H lines follow Y, a multi view lists members. */
	@Test
	public void headersOwnerAndMembers() throws IOException {
		Database db = database();
		// The name lacks the euro_coin_list_ prefix, so the collection is read as someone else's;
		// with no XG or XH lines both flags follow the N of XY.
		User linked = db.readUser(new User(new CollectingPreferencesGlobal("en")), file("linked_Shared.txt", "XMN\nXUu-s\nXOanna\nXYN\n"));
		assertFalse(linked.isMyCollection());
		assertEquals("anna", linked.getOwner());
		assertFalse(linked.getCollectingPreferences().prefCollectGermanMints);
		assertFalse(linked.getCollectingPreferences().prefCollectGreece2002ForeignMints);
		// XMY marks a multi view, the plain lines after the headers become member names, and XYY
		// now turns the German mint flag on.
		User multi = db.readUser(new User(new CollectingPreferencesGlobal("en")), file("euro_coin_list_All.txt", "XMY\nXUu-m\nXYY\nAlpha\nBeta\n"));
		assertTrue(multi.isMultiUser());
		assertEquals(Arrays.asList("Alpha", "Beta"), ((MultiUser) multi).getIncludedVisibleUserNames());
		assertTrue(multi.getCollectingPreferences().prefCollectGermanMints);
	}

	/** Each version reads its own fields: marker 30, silver flag 51, photo 57, date format 80, index 87, condition 95. */
	@Test
	public void versionsDecideTheFields() {
		// For example, line(95, ES) gives
		// 95;-;-;EUR;es;2010;-;-;-;200;-;1;2010-12-24;-;-;note;-;7;UNC;p.png;Y.
		String full = line(95, ES);
		UserCoinData v95 = parse(full);
		assertEquals(CoinCondition.UNCIRCULATED, v95.getCoinCondition());
		assertEquals("p.png", v95.getCoinImageFile().getName());
		assertTrue(v95.isBlockTrading());
		// Swapping only the two version digits keeps the 95 layout but has it read as version 94,
		// so the tail UNC;p.png;Y is no longer taken as condition and photo while index 7 still
		// is.
		UserCoinData v94 = parse("94" + full.substring(2));
		assertNull(v94.getCoinCondition());
		assertNull(v94.getCoinImageFile());
		assertEquals(Integer.valueOf(7), v94.getIndex());
		// Relabelled 86, the same text yields index 0; relabelled 79, the date is no longer read
		// as 2010-12-24.
		assertEquals(Integer.valueOf(0), parse("86" + full.substring(2)).getIndex());
		assertEquals("2010-12-24", parse("80" + full.substring(2)).getAddedDateStr());
		assertNotEquals("2010-12-24", parse("79" + full.substring(2)).getAddedDateStr());
		// A relabelled line is refused here while a line laid out for that version itself is
		// accepted; the same holds for 50 against a 51 layout and 29 against a 30 layout.
		assertNull(parse("56" + full.substring(2)));
		assertEquals(Integer.valueOf(0), parse(line(56, ES)).getIndex());
		assertNull(parse("50" + line(51, ES).substring(2)));
		assertEquals(1, parse(line(50, ES)).getCount());
		assertNull(parse("29" + line(30, ES).substring(2)));
		assertEquals(1, parse(line(29, ES)).getCount());
	}

	/** Lines of older versions land in today's sets: va 2005 before 52, au 2015 X, it 2018 Y before 93. */
	@Test
	public void oldLinesAreRemapped() {
		// The Vatican 2005 line moves to the set with special title X at version 51 and stays in
		// the standard set at 52.
		assertEquals("X", coin(line(51, "va;2005;-;-;-;200")).getKey().specialTitle);
		assertNull(coin(line(52, "va;2005;-;-;-;200")).getKey().specialTitle);
		// Even at version 131 this Austrian line moves: year 2015 becomes 2016 and the title stays
		// X.
		Coin au = coin(line(131, "au;2015;-;-;X;200"));
		assertEquals(2016, au.getYear());
		assertEquals("X", au.getCoinTitle());
		// Italy 2018 Y is read as title X under version 92 and kept as Y from 93 on.
		assertEquals("X", coin(line(92, "it;2018;-;-;Y;200")).getCoinTitle());
		assertEquals("Y", coin(line(93, "it;2018;-;-;Y;200")).getCoinTitle());
	}

	/** A line in the layout of the given version: one piece, dated, with a note, index 7, condition and photo. */
	private static String line(int version, String coin) {
		// Each optional part appears from its version on; for version 29 the result is
		// 29;es;2010;-;-;-;200;1;2010-12-24;-;-;note;-, with no currency, index or condition.
		return version + (version >= 30 ? ";-" : "") + (version >= 51 ? ";-" : "") + (version >= 30 ? ";EUR" : "") + ";" + coin
				+ (version >= 57 ? ";-" : "") + ";1;2010-12-24;-;-;note;-" + (version >= 87 ? ";7" : "") + (version >= 95 ? ";UNC;p.png;Y" : "");
	}

	/** The one entry the line gives, or null where the parser refuses it. */
	private static UserCoinData parse(String line) {
		User user = new User(new CollectingPreferencesGlobal("en"));
		// A non-null return from getCoinFromString counts as refusal here; otherwise the line must
		// have added exactly one coin with one entry.
		if (CoinHelper.getCoinFromString(database(), user, line) != null) return null;
		assertEquals(1, user.getCoins().size());
		return user.getCoins().values().iterator().next().get(0);
	}

	private static Coin coin(String line) {
		User user = new User(new CollectingPreferencesGlobal("en"));
		// The line text is the failure message when the parser returns non-null.
		assertNull(line, CoinHelper.getCoinFromString(database(), user, line));
		return user.getCoins().keySet().iterator().next();
	}

	private static String text(Database db, User user) throws IOException {
		StringWriter out = new StringWriter();
		BufferedWriter writer = new BufferedWriter(out);
		// The BufferedWriter is flushed before the StringWriter is read, or text still held in its
		// buffer would be missing from the result.
		db.saveUser(user, writer);
		writer.flush();
		return out.toString();
	}

	private static File file(String name, String text) throws IOException {
		File file = new File(context().getFilesDir(), name);
		// Writes the header text as UTF-8, replacing any file of that name left by an earlier
		// test.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static Database database() {
		return Database.getInstance(context(), NoteManager.getInstance(context()), new CollectingPreferencesGlobal("en"));
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
