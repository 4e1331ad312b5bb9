/*
 * Drives the collection features of MainActivity under Robolectric the way a user would. Each test
 * writes collection files into the app's files directory and starts the activity on one of them
 * through the stored "username" preference. It then clicks through menus and dialogs and checks
 * the Database singleton, the files and the NoteManager messages. The private helpers form the
 * path every test takes: write and file shape the stored files, and startAt and startControllerAt
 * launch the activity. collectionMenu, enter, newCollection, compareWith, tapRow and tapCoin click
 * through dialogs, while type and find fill in text fields. Every click is followed by
 * AppTestSupport.idle so queued main-thread work has run before the next check.
 */
package de.talrafen.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.InflaterInputStream;

import de.talrafen.AppTestSupport;
import de.talrafen.R;
import de.talrafen.model.Coin;
import de.talrafen.model.CoinSetKey;
import de.talrafen.model.CoinSetMintGroup;
import de.talrafen.model.Country;
import de.talrafen.model.Countries;
import de.talrafen.model.Database;
import de.talrafen.model.MultiUser;
import de.talrafen.model.User;
import de.talrafen.util.AndroidHelper;
import de.talrafen.util.CalendarHelper;
import de.talrafen.util.CoinHelper;
import de.talrafen.util.NoteManager;
import de.talrafen.util.UserHelper;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The collection jobs (20-28, 31 and the saving of job 30), each started from its menu as a user starts it. The
 * collections are files written before the start; Spanish coins of the newest year stand in the first column.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {

	/** Job 20: a collection picked in the collection list becomes the album, named on the collection menu. */
	@Test
	public void switchCollection() throws IOException {
		// Alpha has no coin lines and Beta holds one 200 piece, which later shows that the switch
		// loaded Beta's own file.
		write("Alpha", "u-a");
		write("Beta", "u-b", coin(200, 0));
		MainActivity activity = startAt("u-a");
		AppTestSupport.menu(activity, R.id.action_user);
		ListView list = AppTestSupport.latestAlert().getListView();
		// Before anything is tapped, the checked row of the collection list must be the current
		// collection.
		assertEquals("Alpha", ((GenericRowItem) list.getAdapter().getItem(list.getCheckedItemPosition())).text);
		tapRow("Beta");
		assertEquals("Beta", activity.getCurrentUser().getName());
		assertEquals(1, activity.getCurrentUser().getCoinCount(spanish(200)));
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// After the switch, the collection menu item in the toolbar carries the new collection's
		// name as its title.
		assertEquals("Beta", toolbar.getMenu().findItem(R.id.action_collection).getTitle().toString());
	}

	/** Job 21: a new collection is an empty album with its own file; an empty name, a '/' or a taken name creates none. */
	@Test
	public void createCollection() {
		MainActivity activity = startAt(null);
		int users = users().size();
		// The empty name and the name with '/' are both refused, so the count taken before must
		// not change.
		newCollection(activity, "", BUTTON_POSITIVE);
		newCollection(activity, "a/b", BUTTON_POSITIVE);
		assertEquals(users, users().size());
		newCollection(activity, "Euro 2", BUTTON_POSITIVE);
		assertEquals(users + 1, users().size());
		assertEquals("Euro 2", activity.getCurrentUser().getName());
		assertFalse(UserHelper.getInstance().hasCoins(activity.getCurrentUser()));
		assertTrue(file("Euro 2").exists());
		// Names that differ only in case count as taken: "euro 2" via Ok and "EURO 2" via the
		// multi view button are both refused. The latter is refused before any member list opens,
		// so the latest alert has no list view.
		newCollection(activity, "euro 2", BUTTON_POSITIVE);
		newCollection(activity, "EURO 2", BUTTON_NEGATIVE);
		assertNull(AppTestSupport.latestAlert().getListView());
		assertEquals(users + 1, users().size());
		assertEquals(activity.getString(R.string.user_name_already_exists), lastNote());
	}

	/** Job 22: a multi view joins its members, survives a restart (also one with no members) and leads to them. */
	@Test
	public void multiView() throws IOException {
		// Alpha and Gamma each hold one piece; Beta holds none.
		write("Alpha", "u-a", coin(200, 0));
		write("Beta", "u-b");
		write("Gamma", "u-c", coin(200, 0));
		MainActivity activity = startAt("u-a");
		// The multi view button, then Ok in the members dialog with nothing picked, makes an empty
		// multi view; the restart below checks that it still loads.
		newCollection(activity, "Nobody", BUTTON_NEGATIVE);
		AppTestSupport.latestAlert().getButton(BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		newCollection(activity, "x/y", BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.user_name_contains_invalid_characters), lastNote());
		newCollection(activity, "All", BUTTON_NEGATIVE);
		AlertDialog members = AppTestSupport.latestAlert();
		// Clicks the first three rows of the members dialog; after the restart exactly three
		// members are expected.
		for (int i = 0; i < 3; i++) shadowOf(members).clickOnItem(i);
		members.getButton(BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals("All", activity.getCurrentUser().getName());
		assertTrue(read(file("All")).startsWith("XMY\n"));

		// A fresh activity started on the multi view's ucid shows what survives a restart.
		activity = startAt(activity.getCurrentUser().getUcid());
		assertNotNull(user("Nobody"));
		MultiUser all = (MultiUser) activity.getCurrentUser();
		assertEquals("All", all.getName());
		assertEquals(3, all.getUsers().size());
		// Tapping a coin in a multi view opens a list of members to go to. Two rows are expected
		// here, and tapping Gamma's row makes Gamma current.
		tapCoin(activity, 7);
		ListAdapter rows = AppTestSupport.latestAlert().getListView().getAdapter();
		assertEquals(2, rows.getCount());
		tapRow("Gamma");
		assertEquals("Gamma", activity.getCurrentUser().getName());
		AppTestSupport.menu(activity, R.id.action_user);
		// Switching to the empty multi view must yield a MultiUser with no members.
		tapRow("Nobody");
		assertEquals(0, ((MultiUser) activity.getCurrentUser()).getUsers().size());
	}

	/** Job 23: comparing shows the differences only; an identical collection gives a message and no view. */
	@Test
	public void compareCollections() throws IOException {
		// Twin holds exactly what Alpha holds; Beta holds a different piece.
		write("Alpha", "u-a", coin(200, 0));
		write("Beta", "u-b", coin(100, 0));
		write("Twin", "u-t", coin(200, 0));
		MainActivity activity = startAt("u-a");
		compareWith(activity, "Twin");
		// No view is made for an identical collection, so the current collection stays Alpha.
		assertEquals(activity.getString(R.string.no_differences_in_collections_found), lastNote());
		assertEquals("Alpha", activity.getCurrentUser().getName());
		compareWith(activity, "Beta");
		// The compare view becomes the current collection, named from both sides joined by "<->".
		User diff = activity.getCurrentUser();
		assertTrue(diff.isCompareUser());
		assertEquals("Alpha<->Beta", diff.getName());
		// A piece only Alpha holds shows with count -1, and a piece only Beta holds shows with
		// count 1.
		assertEquals(-1, diff.getCoins().get(spanish(200)).get(0).getCount());
		assertEquals(1, diff.getCoins().get(spanish(100)).get(0).getCount());
	}

	/** Job 24: the info names the collection, its id and public name, this device as owner. */
	@Test
	public void collectionInfo() throws IOException {
		// The extra line "XPAlpha Public" sets the public name, which the info shows as "Alpha
		// Public".
		write("Alpha", "u-a", "XPAlpha Public");
		MainActivity activity = startAt("u-a");
		// Row 3 of the collection menu opens the info dialog.
		collectionMenu(activity, 3);
		TextView message = AppTestSupport.latestAlert().findViewById(R.id.message);
		// The expected text fills the format string with, in order: name, ucid, public name, the
		// "no" text, the this-device owner text and two empty strings. Any change in that order or
		// in the resource breaks the comparison.
		assertEquals(activity.getString(R.string.collection_infos_general, "Alpha", "u-a", "Alpha Public",
				activity.getString(R.string.no), activity.getString(R.string.owner_this_device), "", ""), message.getText().toString());
	}

	/** Job 25: a rename moves the file and keeps the settings and its multi views; a taken name or a '/' is refused. */
	@Test
	public void renameKeepsSettings() throws IOException {
		write("Alpha", "u-a", coin(200, 0));
		write("Beta", "u-b");
		// Writes a multi view file with ucid u-m that lists Alpha and Beta by name, so the test
		// can check that the rename reaches its member list.
		Files.write(file("Both").toPath(), "XMY\nXUu-m\nAlpha\nBeta\n".getBytes(StandardCharsets.UTF_8));
		// A collection's settings live in preferences named "user_" plus its name, and these two
		// must follow the rename. commit stores them before the activity starts.
		app().getSharedPreferences("user_Alpha", Context.MODE_PRIVATE).edit().putBoolean("pref_show_only_missing_coins", true)
				.putString("pref_trading_coins_to_keep", "3").commit();
		ActivityController<MainActivity> controller = startControllerAt("u-a");
		MainActivity activity = controller.get();
		// Row 6 of the collection menu renames. "beta" is refused as taken despite its other case,
		// and "A/B" is refused for its '/'.
		enter(activity, 6, "beta");
		assertEquals(activity.getString(R.string.user_name_already_exists), lastNote());
		enter(activity, 6, "A/B");
		assertEquals(activity.getString(R.string.user_name_contains_invalid_characters), lastNote());
		assertEquals("Alpha", activity.getCurrentUser().getName());
		enter(activity, 6, "Renamed");

		// The renamed state must hold across a pause and resume of the activity before it is
		// checked.
		controller.pause().resume();
		AppTestSupport.idle();
		User user = activity.getCurrentUser();
		assertEquals("Renamed", user.getName());
		assertFalse(file("Alpha").exists());
		assertEquals(1, user.getCoinCount(spanish(200)));
		assertTrue(user.getCollectingPreferences().prefShowOnlyMissingCoins);
		assertEquals(3, user.getCollectingPreferences().prefTradingCoinsToKeep);
		assertTrue(file("Renamed").exists());
		// Starting on the multi view u-m loads it again; its member list must now hold the renamed
		// collection.
		startAt("u-m");
		assertTrue(((MultiUser) user("Both")).getUsers().contains(user("Renamed")));
		// Moving the file must not be reported as a deletion of the old collection.
		assertFalse(noted(activity.getString(R.string.collection_deleted, "Alpha")));
	}

	/** Job 25: a collection that loaded with an unreadable line can't be saved, so a rename keeps its name and file. */
	@Test
	public void renameOfUnreadableCollectionKeepsItsFile() throws IOException {
		// The line "131;unreadable" cannot be read, so the collection loads but cannot be saved.
		write("Alpha", "u-a", coin(200, 0), "131;unreadable");
		MainActivity activity = startAt("u-a");
		enter(activity, 6, "Renamed");
		assertEquals("Alpha", activity.getCurrentUser().getName());
		// The old file stays as it was, unreadable line included, and no file under the new name
		// appears.
		assertTrue(read(file("Alpha")).contains("131;unreadable"));
		assertFalse(file("Renamed").exists());
	}

	/** Job 26: the public name is stored with the collection; an empty one is refused. */
	@Test
	public void publicName() throws IOException {
		write("Alpha", "u-a");
		ActivityController<MainActivity> controller = startControllerAt("u-a");
		MainActivity activity = controller.get();
		// Row 7 of the collection menu sets the public name; an empty text leaves only the
		// public_name_empty message.
		enter(activity, 7, "");
		assertEquals(activity.getString(R.string.public_name_empty), lastNote());
		enter(activity, 7, "Collector Joe");
		// Pause and stop make the activity write the file, whose public name line reads "XP"
		// followed by the name.
		controller.pause().stop();
		assertTrue(read(file("Alpha")).contains("\nXPCollector Joe\n"));
	}

	/** Job 27: No keeps the collection, Yes deletes it and its file; the last one gives way to a new default. */
	@Test
	public void deleteCollection() throws IOException {
		write("Alpha", "u-a", coin(200, 0));
		write("Beta", "u-b");
		MainActivity activity = startAt("u-a");
		// Row 9 of the collection menu asks before deleting, and No leaves both collections in
		// place.
		collectionMenu(activity, 9);
		AppTestSupport.latestAlert().getButton(BUTTON_NEGATIVE).performClick();
		AppTestSupport.idle();
		assertEquals(2, users().size());
		collectionMenu(activity, 9);
		AppTestSupport.latestAlert().getButton(BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertNull(user("Alpha"));
		assertFalse(file("Alpha").exists());
		// Once the current collection is deleted, the album moves to the one that is left.
		assertEquals("Beta", activity.getCurrentUser().getName());
		collectionMenu(activity, 9);
		AppTestSupport.latestAlert().getButton(BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		// Deleting the only remaining collection creates a new one with the default name, so
		// exactly one collection remains.
		assertEquals(activity.getString(R.string.default_collection_name), activity.getCurrentUser().getName());
		assertEquals(1, users().size());
	}

	/** Job 28: the first N pieces of each coin go to _1, the rest to _2; text that is no number does nothing. */
	@Test
	public void splitCollection() throws IOException {
		// Three lines for the 200 value with indexes 0, 1 and 2 make three pieces of one coin; the
		// 100 value has one piece.
		write("Alpha", "u-a", coin(200, 0), coin(200, 1), coin(200, 2), coin(100, 0));
		MainActivity activity = startAt("u-a");
		// Row 10 of the collection menu splits the collection. "abc" is not a number, so no
		// collection is added.
		enter(activity, 10, "abc");
		assertEquals(1, users().size());
		// With N = 1, the 200 coin's 3 pieces split as 1 to Alpha_1 and 2 to Alpha_2. The 100
		// coin's single piece goes to Alpha_1, leaving Alpha_2 with 0.
		enter(activity, 10, "1");
		assertEquals(activity.getString(R.string.collection_split_ok), lastNote());
		// Alpha itself remains and stays current.
		assertEquals("Alpha", activity.getCurrentUser().getName());
		User first = user("Alpha_1"), second = user("Alpha_2");
		assertEquals(1, first.getCoinCount(spanish(200)));
		assertEquals(1, first.getCoinCount(spanish(100)));
		assertEquals(2, second.getCoinCount(spanish(200)));
		assertEquals(0, second.getCoinCount(spanish(100)));
		// The first 40 characters of a written 200 line (15 + 4 year + 7 + 3 value + part of the
		// next run) end before the index. So this checks that Alpha_2's file holds some 200 piece.
		assertTrue(read(file("Alpha_2")).contains(coin(200, 1).substring(0, 40)));
	}

	/** Job 30: an imported collection is there again after a restart. */
	@Test
	public void importedCollectionIsSaved() throws Exception {
		MainActivity activity = startAt(null);
		// The import reads from AndroidHelper.getExportDirectory, so storage permissions are
		// granted first.
		grant(activity);
		// The file carries ucid u-imp and one 200 piece. The part of the file name between
		// "euro_coin_list_" and ".txt" becomes the collection name.
		Files.write(new File(AndroidHelper.getExportDirectory(), "euro_coin_list_Imported.txt").toPath(),
				("XMN\nXUu-imp\n" + coin(200, 0) + "\n").getBytes(StandardCharsets.UTF_8));
		AppTestSupport.menu(activity, R.id.action_special_features);
		// Row 4 of the special features menu lists the files that can be imported.
		shadowOf(AppTestSupport.latestAlert()).clickOnItem(4);
		AppTestSupport.idle();
		tapRow("euro_coin_list_Imported.txt");
		assertEquals("Imported", activity.getCurrentUser().getName());
		// A new start reads the collections again, so the piece must already have been saved.
		startAt(null);
		assertEquals(1, user("Imported").getCoinCount(spanish(200)));
	}

	/** Job 31: the PDF starts with its header, has a page for every four country tables and shows what the app drew. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pdfOfCollection() throws Exception {
		write("Alpha", "u-a", coin(200, 0));
		MainActivity activity = startAt("u-a");
		grant(activity);
		// On success the export reports exactly this text, which the loop below waits for.
		String done = activity.getString(R.string.export_ok) + ": euro_coin_list_Alpha.pdf";
		collectionMenu(activity, 5);
		String failed = activity.getString(R.string.export_failed);
		// The PDF is written in the background. The loop waits up to 1200 times 50 ms (about a
		// minute) for either the success or the failure note, idling the main looper so the note
		// can be posted.
		for (int i = 0; i < 1200 && !noted(done) && !noted(failed); i++) {
			Thread.sleep(50);
			AppTestSupport.idle();
		}
		assertTrue(noted(done));
		byte[] bytes = Files.readAllBytes(new File(AndroidHelper.getExportDirectory(), "euro_coin_list_Alpha.pdf").toPath());
		// ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets in the reads
		// below.
		String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-"));
		int tables = 0; // a row a coin set (German mints unfolded), 51 rows a table, 4 tables a page
		User user = activity.getCurrentUser();
		// Builds the expected page count from the database. Each year from the newest down to the
		// country's start year adds one row per coin set, plus the sets inside a German mint
		// group. Example: a year with one group of n sets adds 1 + n rows.
		for (Country country : Database.getInstance().getSortedCountries(false, user)) {
			int rows = 0;
			for (int year = CalendarHelper.getMaxAppYear(); year >= country.getStartYear(); year--)
				rows += country.getCoinSets(year).size() + (CoinHelper.isGerman(user, country)
						? ((CoinSetMintGroup) country.getCoinSets(year).get(0)).getCoinSets().size() : 0);
			// (rows + 50) / 51 rounds up, so 51 rows give 1 table and 52 give 2.
			tables += (rows + 50) / 51;
		}
		// Four tables per page, rounded up: 9 tables give (9 + 3) / 4 = 3 pages. The trailing
		// space in "/Type /Page " skips "/Type /Pages", and split length minus one counts the
		// matches.
		assertEquals((tables + 3) / 4, pdf.split("/Type /Page ").length - 1);
		// Adding 7 skips "stream\n" to reach the first byte of the first image's data.
		int image = pdf.indexOf("stream\n", pdf.indexOf("/Subtype /Image")) + 7; // page 1: white paper, text on it
		// The image stream is zlib-compressed, so InflaterInputStream yields its raw bytes.
		byte[] rgb = new InflaterInputStream(new ByteArrayInputStream(bytes, image, bytes.length - image)).readAllBytes();
		int white = 0, dark = 0;
		for (byte b : rgb) {
			if (b == -1) white++;
			if ((b & 0xff) < 0x80) dark++;
		}
		// Byte 0xFF reads as -1 in Java. More than half such bytes means mostly white paper, and
		// over 500 bytes below 0x80 show dark text drawn on it.
		assertTrue(white > rgb.length / 2 && dark > 500);
	}

	/** A coin line as the app writes it: one piece of a Spanish coin of the newest year. */
	private static String coin(int value, int index) {
		// The value and index go into fixed positions of the line. Lines that differ only in index
		// are separate pieces of the same coin, as the split test counts.
		return "131;-;-;EUR;es;" + CalendarHelper.getMaxAppYear() + ";-;-;-;" + value + ";-;1;-;-;-;-;-;" + index + ";-;-;N";
	}

	private static Coin spanish(int value) {
		// The key takes Spain, the newest app year and null for its other two parts, matching the
		// year that coin writes.
		CoinSetKey key = new CoinSetKey(Countries.country_spain, CalendarHelper.getMaxAppYear(), null, null);
		return Countries.country_spain.getCoinSet(key).getCoin(value, null);
	}

	/**
	 * Each file starts with an "XMN" line, then "XU" plus the ucid, then the given lines, with a
	 * newline after the last. With no lines, an empty line follows the ucid.
	 */
	private static void write(String name, String ucid, String... lines) throws IOException {
		Files.write(file(name).toPath(), ("XMN\nXU" + ucid + "\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static File file(String name) {
		// Collections are stored in the app's files directory as euro_coin_list_<name>.txt, the
		// same name pattern the export and import use.
		return new File(app().getFilesDir(), "euro_coin_list_" + name + ".txt");
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static MainActivity startAt(String ucid) {
		return startControllerAt(ucid).get();
	}

	/** Starts the app on the collection with the ucid (null: the first). */
	private static ActivityController<MainActivity> startControllerAt(String ucid) {
		// The ucid goes into the "global" preferences under "username", and commit stores it
		// before the controller starts. With null, nothing is written.
		if (ucid != null) app().getSharedPreferences("global", Context.MODE_PRIVATE).edit().putString("username", ucid).commit();
		return AppTestSupport.startController();
	}

	private static List<User> users() {
		return Database.getInstance().getUsers();
	}

	private static User user(String name) {
		// Returns the first collection whose name matches exactly, case included, or null.
		for (User user : users())
			if (user.getName().equals(name)) return user;
		return null;
	}

	private static String lastNote() {
		// Entry 0 is the newest message; with an empty history, get(0) throws.
		return NoteManager.getInstance().getNotifications().get(0).getMessage();
	}

	private static boolean noted(String message) {
		// Searches the whole history, so a message still counts when newer ones came after it.
		for (de.talrafen.model.Notification note : NoteManager.getInstance().getNotifications())
			if (note.getMessage().equals(message)) return true;
		return false;
	}

	private static void grant(MainActivity activity) {
		// Granted before export, import or PDF so that none of them is held up by a permission
		// request.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	private static void collectionMenu(MainActivity activity, int row) {
		// Opens the collection menu, clicks the row and idles, so the row's dialog is the latest
		// alert.
		AppTestSupport.menu(activity, R.id.action_collection);
		shadowOf(AppTestSupport.latestAlert()).clickOnItem(row);
		AppTestSupport.idle();
	}

	/** A row of the collection menu, then a text typed into its dialog and Ok. */
	private static void enter(MainActivity activity, int row, String text) {
		collectionMenu(activity, row);
		type(text, BUTTON_POSITIVE);
	}

	/** Row 0 of the collection list, a name, and Ok (a collection) or the multi view button. */
	private static void newCollection(MainActivity activity, String name, int button) {
		AppTestSupport.menu(activity, R.id.action_user);
		// Row 0 of the collection list starts a new collection by asking for a name.
		shadowOf(AppTestSupport.latestAlert()).clickOnItem(0);
		AppTestSupport.idle();
		type(name, button);
	}

	private static void compareWith(MainActivity activity, String other) {
		// The compare button sits in the info dialog of row 3 and is found by its label.
		collectionMenu(activity, 3);
		find(AppTestSupport.latestAlert().getWindow().getDecorView(), Button.class,
				activity.getString(R.string.compare_against_other_collection)).performClick();
		AppTestSupport.idle();
		tapRow(other);
	}

	private static void type(String text, int button) {
		AlertDialog dialog = AppTestSupport.latestAlert();
		// The first EditText in the dialog's view tree receives the text.
		find(dialog.getWindow().getDecorView(), EditText.class, null).setText(text);
		dialog.getButton(button).performClick();
		AppTestSupport.idle();
	}

	/** Taps the row of the latest list dialog that shows the text. */
	private static void tapRow(String text) {
		AlertDialog dialog = AppTestSupport.latestAlert();
		ListAdapter rows = dialog.getListView().getAdapter();
		// Keeps the last row whose text matches; with no match, row stays -1.
		int row = -1;
		for (int i = 0; i < rows.getCount(); i++)
			if (text.equals(((GenericRowItem) rows.getItem(i)).text)) row = i;
		shadowOf(dialog).clickOnItem(row);
		AppTestSupport.idle();
	}

	/** Taps the coin in the first column that shows it. */
	private static void tapCoin(MainActivity activity, int index) {
		// Columns with no image at this index return null and are skipped; only the first match is
		// clicked.
		for (CoinSetView column : activity.getCoinSetViews())
			if (column.getImageView(index) != null) {
				column.getImageView(index).performClick();
				break;
			}
		AppTestSupport.idle();
	}

	private static <T extends View> T find(View v, Class<T> type, String text) {
		// Searches depth-first, checking the view before its children. When a text is given the
		// view is cast to TextView, so type must be a TextView kind such as Button or EditText.
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type, text);
				if (t != null) return t;
			}
		return null;
	}
}
