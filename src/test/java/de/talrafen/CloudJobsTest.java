/*
 * Runs cloud features end to end against one BackupServer, switching a single Robolectric app
 * between named devices. Before another device starts, start() stops the running activity and
 * moves its files and its global and user_ prefs into the devices map under the running name, then
 * clears them. It then writes back the named device's saved data, or gives a new device a uuid and
 * country settings. Every step waits by polling through settle or waitFor, because requests run on
 * the AsyncTask pool while the main looper runs only when told to.
 */
package de.talrafen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import de.talrafen.model.Coin;
import de.talrafen.model.CoinCondition;
import de.talrafen.model.Database;
import de.talrafen.model.User;
import de.talrafen.model.UserCoinData;
import de.talrafen.model.Notification;
import de.talrafen.model.SharedCollectionsDiff;
import de.talrafen.model.TradingUser;
import de.talrafen.util.HttpHelper;
import de.talrafen.util.NoteManager;
import de.talrafen.util.UserHelper;
import de.talrafen.view.CoinSetView;
import de.talrafen.view.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud jobs (36, 40, 42, 43, 10, 44, 45, 47-54, 6) against the server stand-in, with two
 * installs of the app: each "device" keeps its own files and settings while another one runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
	/**
	 * Saved state per device name: file names map to byte arrays, and keys starting with "prefs:"
	 * map to a copy of that prefs file's entries.
	 */
	private final Map<String, Map<String, Object>> devices = new HashMap<>();
	/**
	 * The running device's controller, name and activity; controller and running stay null until
	 * the first start.
	 */
	private ActivityController<MainActivity> controller;
	private String running;
	private MainActivity app;

	/** Job 36: the address is registered, the mailed link confirms it, and the next sync makes the account active. */
	@Test
	public void registerAndConfirmEmail() throws Exception {
		start("a");
		String email = mail("a");
		menu(R.id.action_register_email);
		type(email);
		// The expected text is built with the address as its format argument, so only the message
		// for this address matches.
		waitFor(() -> noted(R.string.email_sent_confirm, email));
		assertEquals(email, prefs("global").getString("pref_email", null));
		// One sync runs before the link is opened, and the account must still be inactive after
		// it.
		tick();
		assertFalse(app.isAccountActive());
		confirm(email);
		// Pause and resume, then a tick, give the app its next sync after the confirmation.
		controller.pause().resume();
		tick();
		waitFor(() -> app.isAccountActive());
		assertTrue(noted(R.string.email_confirmed));
		// The master question is only checked for here, not answered.
		assertNotNull(shown(app.getString(R.string.device_new_master), false));
	}

	/** Jobs 44 and 45: a sync uploads the backup of device A; device B of the same account restores it from the cloud. */
	@Test
	public void uploadAndRestoreBackup() throws Exception {
		String email = startWithCoins("a", 3);
		User user = app.getCurrentUser();
		// Marks the collection dirty so the sync uploads it; the wait holds until the backup flag
		// clears.
		user.setDirty(true, null, null);
		sync();
		waitFor(() -> !user.isDirtyBackup());
		start("b");
		account("b", email);
		// User count before the restore, which must add exactly one collection.
		int users = Database.getInstance().getUsers().size();
		menu(R.id.action_special_features);
		// Entry 5 of special features opens the backup list, and entry 0 of that list is restored
		// from the cloud.
		shadowOf(shown(null, true)).clickOnItem(5);
		AlertDialog list = waitFor(() -> shown(null, true));
		shadowOf(list).clickOnItem(0);
		waitFor(() -> Database.getInstance().getUsers().size() == users + 1);
		User restored = app.getCurrentUser();
		assertTrue(restored.getName().startsWith("backup_"));
		assertEquals(3, restored.getCount());

		// Device A restores its own local backup (the last row), which is still there after a restart.
		start("a");
		menu(R.id.action_special_features);
		shadowOf(shown(null, true)).clickOnItem(5);
		AlertDialog backups = waitFor(() -> shown(null, true));
		// The last row of the list is A's local backup.
		shadowOf(backups).clickOnItem(backups.getListView().getCount() - 1);
		String local = app.getCurrentUser().getName();
		assertTrue(local.startsWith("backup_"));
		start("a");
		assertEquals(3, app.getCurrentUser().getCount());
		assertEquals(local, app.getCurrentUser().getName());
	}


	/** Jobs 40, 42 and 6: A shares with B's address, B accepts the share on its next sync and reports a photo in it. */
	@Test
	public void shareAcceptAndReportPhoto() throws Exception {
		start("b");
		String emailB = account("b");
		String emailA = startWithCoins("a", 3);
		User mine = app.getCurrentUser();
		// The file is only named, never written; the coin's entry merely points to it.
		File photo = new File(app.getFilesDir(), "Eurocoin_20240101_120000_1.png");
		mine.getOrCreateUserCoinDatas(column().coinSet.getCoins()[1]).get(0).setCoinImageFile(photo);
		menu(R.id.action_collection);
		shadowOf(shown(null, true)).clickOnItem(0);
		type("Anna");
		// After the first input, "nobody" must be refused with email_invalid; the menu is then
		// opened again for B's address.
		type("nobody");
		assertTrue(noted(R.string.email_invalid));
		menu(R.id.action_collection);
		shadowOf(shown(null, true)).clickOnItem(0);
		type(emailB);
		waitFor(() -> noted(R.string.share_with_ok, emailB));

		start("b");
		sync();
		// Waits for the share question and accepts it with the positive button.
		answer(R.string.title_collection_shared_with_me, AlertDialog.BUTTON_POSITIVE);
		// The accepted collection becomes current and is not the device's own.
		waitFor(() -> !app.getCurrentUser().isMyCollection());
		User linked = app.getCurrentUser();
		assertEquals(emailA, linked.getOwner());
		assertEquals(3, linked.getCount());

		// A tap on coin 1 opens its entry dialog, which holds the report button for that coin's
		// photo.
		column().getImageView(1).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_report_photo).performClick();
		idle();
		answer(R.string.report_photo, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> noted(R.string.photo_reported));
		// The server keeps reports in reports.properties in its data folder; the photo's file name
		// must appear there.
		assertTrue(new String(Files.readAllBytes(new File(dataDir(), "reports.properties").toPath())).contains(photo.getName()));
	}

	/** Jobs 43 and 10: the collection goes online; unlocking takes an edit token, locking uploads the edit; a second device of the account gets it. */
	@Test
	public void onlineCollectionEditedWithToken() throws Exception {
		String email = startWithCoins("a", 2);
		User mine = app.getCurrentUser();
		menu(R.id.action_collection);
		// Item 8 of the collection menu makes the collection online managed.
		shadowOf(shown(null, true)).clickOnItem(8);
		waitFor(() -> noted(R.string.collection_now_online_managed));
		assertTrue(mine.getCollectingPreferences().dataIsOnlineCollection);

		menu(R.id.action_mode);
		// Unlocking edit mode fetches an edit token, which must exist once the mode is open.
		waitFor(() -> !app.getModeLocked());
		assertNotNull(mine.getEditToken());
		// In edit mode a tap on coin 3 adds it, taking the count from 2 to 3.
		column().getImageView(3).performClick();
		assertEquals(3, mine.getCount());
		menu(R.id.action_mode);
		waitFor(() -> app.getModeLocked());
		// Locking again uploads the edit, so nothing is left dirty for sync.
		assertFalse(mine.isDirtySync());

		start("b");
		account("b", email);
		answer(R.string.title_collection_shared_with_me, AlertDialog.BUTTON_POSITIVE);
		// B holds the collection once its current collection carries A's ucid.
		waitFor(() -> mine.getUcid().equals(app.getCurrentUser().getUcid()));
		assertEquals(3, app.getCurrentUser().getCount());
		assertTrue(app.getCurrentUser().getCollectingPreferences().dataIsOnlineCollection);
	}


	/** Job 43: a sync's row of an online collection that the server holds no update of ("-") leaves the unchanged collection as it is. */
	@Test
	public void onlineRowWithoutUpdateIsUnchanged() {
		app = AppTestSupport.startApp();
		User mine = app.getCurrentUser();
		mine.setDirtySync(false);
		// A reply row built by hand, with fields split by ';' and "-" in the fifth and seventh
		// fields.
		HttpHelper.Response rows = new HttpHelper.Response();
		rows.output = "shared;" + mine.getUcid() + ";a@test.example;b@test.example;-;" + mine.getName() + ";-;de;onlineManaged";
		SharedCollectionsDiff diff = UserHelper.getInstance().checkSharedCollections(app, rows, false, "shared");
		// The row must give exactly one entry in the unchanged list.
		assertEquals(1, diff.mySharedCollections.unchangedSharedCollections.size());
	}

	/** Jobs 47 to 54: B and A publish, A resets and finds B, starts and fills the trade and sends it; B accepts, confirms and executes; then A executes. */
	@Test
	public void tradeFromPublishToExecution() throws Exception {
		start("b");
		account("b");
		User bob = app.getCurrentUser();
		// Two copies of coin 2, each with a condition, give B something to trade.
		add(bob, 2, 2);
		// Item 0 of the trading menu publishes: a name is typed, a confirmation is accepted and
		// the notice is closed with its negative button.
		tradingMenu(0);
		type("Berta");
		answer(R.string.confirm_publish_trading_collection, AlertDialog.BUTTON_POSITIVE);
		answer(R.string.collection_published_for_trading, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(bob.isSharedPublic());

		start("a");
		account("a");
		User anna = app.getCurrentUser();
		tradingMenu(0);
		type("Anna");
		// Without coins A cannot publish; the menu only reports collection_has_no_tradable_coins.
		assertTrue(noted(R.string.collection_has_no_tradable_coins));
		add(anna, 0, 2);
		add(anna, 1, 1); // within the one to keep: its slot is skipped in the trade
		tradingMenu(0);
		answer(R.string.confirm_publish_trading_collection, AlertDialog.BUTTON_POSITIVE);
		answer(R.string.collection_published_for_trading, AlertDialog.BUTTON_NEGATIVE);
		// Item 4 resets the partners, item 3 searches, and the first partner found is chosen.
		tradingMenu(4);
		waitFor(() -> noted(R.string.trading_partners_resetted));
		tradingMenu(3);
		shadowOf(waitFor(() -> shown(app.getString(R.string.title_trading_partner_found), false))).clickOnItem(0);
		waitFor(() -> app.getCurrentUser().isTradingUser() && app.getCurrentUser().asTradingUser().isEditingAllowed());
		TradingUser trade = app.getCurrentUser().asTradingUser();
		// The trade joins both names with "<->", A's first.
		assertEquals("Anna<->Berta", trade.getName());

		menu(R.id.action_mode);
		waitFor(() -> !app.getModeLocked());
		// A dialog over several coins browses the entries both collections hold in the trade.
		Coin first = column().coinSet.getCoins()[0], third = column().coinSet.getCoins()[2];
		// With coins 0 and 2 passed as the list, the dialog must show the title of coin 2.
		app.getDialogHelper().showDlgUserCoinData(first, true, new ArrayList<>(Arrays.asList(first, third)), 2, null);
		assertEquals(third.getFullTitle(app), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		// Coins 0 and 2 are put into the trade through the new-coin button of their dialogs.
		for (int i : new int[] { 0, 2 }) {
			column().getImageView(i).performClick();
			idle();
			((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_new_coin).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
			idle();
		}
		assertEquals(2, trade.getCount());
		// skipCoin for the first three slots: only slot 1 is true.
		assertEquals(Arrays.asList(false, true, false), column().holderData.skipCoin.subList(0, 3));
		menu(R.id.action_mode);
		waitFor(() -> app.getModeLocked());
		// The floating button sends the trade once confirmed; after that A may no longer edit it.
		fab();
		answer(R.string.confirm_send_to_trading_partner, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !trade.isEditingAllowed());

		start("b");
		sync();
		answer(R.string.title_collection_shared_with_me, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> app.getCurrentUser().isTradingUser() && app.getCurrentUser().asTradingUser().isEditingAllowed());
		fab();
		// On B's side the floating button confirms the trade.
		answer(R.string.confirm_trade_confirmation_message, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> app.getCurrentUser().asTradingUser().isConfirmed());
		execute(bob);

		start("a");
		sync();
		// A waits until its current collection is the trade and shows it confirmed.
		waitFor(() -> app.getCurrentUser().getUcid().equals(trade.getUcid()) && app.getCurrentUser().asTradingUser().isConfirmed());
		execute(anna);
	}

	/** Executes the confirmed trade on screen: the collection then holds one of coin 0 and one of coin 2. */
	private void execute(User collection) throws Exception {
		settle(); // the confirmed trade is downloaded after the status shows
		fab();
		answer(R.string.action_trade_set_executed_merge, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> noted(R.string.trade_was_executed));
		User now = Database.getInstance().getUserByUcid(collection.getUcid());
		// The collection is looked up again by ucid in Database; each side must end with one copy
		// of coin 0 and one of coin 2.
		assertEquals(1, now.getCoinCount(column().coinSet.getCoins()[0]));
		assertEquals(1, now.getCoinCount(column().coinSet.getCoins()[2]));
	}

	// ---- devices -------------------------------------------------------------------------------

	/** Nothing of this test may answer into the next one: the singletons are shared. */
	@After
	public void stopDevice() throws Exception {
		// Stops the last device so its save on stop and its requests finish before the next test,
		// which shares the singletons.
		if (controller != null)
			controller.pause().stop().destroy();
		settle();
	}

	/** Stops the running device (the app saves on stop), keeps its files and settings, and starts the named one. */
	private MainActivity start(String name) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		if (controller != null) {
			// Destroy and settle first so the save on stop is on disk before the files are moved
			// away.
			controller.pause().stop().destroy();
			settle();
			Map<String, Object> saved = new HashMap<>();
			// Only plain files are moved; folders inside filesDir stay and are seen by the next
			// device.
			for (File f : context.getFilesDir().listFiles())
				if (f.isFile()) {
					saved.put(f.getName(), Files.readAllBytes(f.toPath()));
					f.delete();
				}
			List<String> names = new ArrayList<>();
			names.add("global");
			// Prefs names come from the running device's users, read before the switch; a name
			// without a file yields an empty map.
			for (User u : Database.getInstance().getUsers())
				names.add("user_" + u.getName());
			for (String n : names) {
				saved.put("prefs:" + n, new HashMap<>(prefs(n).getAll()));
				prefs(n).edit().clear().commit();
			}
			devices.put(running, saved);
			// The old device's dialogs are closed so shown() never picks one of them.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing()) d.dismiss();
		}
		Map<String, Object> saved = devices.get(name);
		// A new device gets a random uuid, the residence code "de" and partners from every country
		// allowed.
		if (saved == null)
			prefs("global").edit().putString("uuid", UUID.randomUUID().toString()).putString("pref_country_residence", "de")
					.putBoolean("pref_trading_partners_from_my_country_only", false).commit();
		else
			for (Map.Entry<String, Object> e : saved.entrySet())
				if (!e.getKey().startsWith("prefs:"))
					Files.write(new File(context.getFilesDir(), e.getKey()).toPath(), (byte[]) e.getValue());
				else {
					// The "prefs:" prefix is six characters and is cut off to get the file name;
					// each value goes back through the put method of its type, with String as the
					// fallback.
					SharedPreferences.Editor edit = prefs(e.getKey().substring(6)).edit();
					for (Map.Entry<String, ?> p : ((Map<String, ?>) e.getValue()).entrySet()) {
						Object v = p.getValue();
						if (v instanceof Boolean) edit.putBoolean(p.getKey(), (Boolean) v);
						else if (v instanceof Integer) edit.putInt(p.getKey(), (Integer) v);
						else if (v instanceof Long) edit.putLong(p.getKey(), (Long) v);
						else if (v instanceof Float) edit.putFloat(p.getKey(), (Float) v);
						else if (v instanceof Set) edit.putStringSet(p.getKey(), (Set<String>) v);
						else edit.putString(p.getKey(), (String) v);
					}
					// commit, so the values are written before the app starts.
					edit.commit();
				}
		running = name;
		controller = AppTestSupport.startController();
		app = controller.get();
		settle(); // an upload of dirty collections may beat the login, fail and log in again
		// The device counts as started once BackupManager has a session id.
		waitFor(() -> app.getBackupManager().getSessionId() != null);
		return app;
	}

	/** A fresh address for this run: the stand-in keeps its accounts for the whole run. */
	private String mail(String name) {
		return name + System.nanoTime() + "@test.example";
	}

	/** Registers a new address on the running device, confirms it, and waits for the active account. */
	private String account(String name) throws Exception {
		return account(name, mail(name));
	}

	private String account(String name, String email) throws Exception {
		app.changeEmail(email);
		waitFor(() -> noted(R.string.email_sent_confirm, email));
		confirm(email);
		tick();
		waitFor(() -> app.isAccountActive());
		idle();
		AlertDialog question = shown(app.getString(R.string.device_new_master), false);
		// When the question shows, it is declined; when it does not, nothing is tapped.
		if (question != null)
			question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		return email;
	}

	/** Starts the device with a new active account and coins 0..n-1 of the first column in its collection. */
	private String startWithCoins(String name, int n) throws Exception {
		start(name);
		String email = account(name);
		addCoins(app.getCurrentUser(), n);
		return email;
	}

	/** Opens the latest confirmation link the stand-in "mailed" to the address. */
	private void confirm(String email) throws Exception {
		File file = new File(dataDir(), "mail/" + email + ".txt");
		String link = null;
		for (String line : Files.readAllLines(file.toPath()))
			if (line.contains("confirmEmail.php?code="))
				link = line.substring(line.indexOf("http://"));
		HttpURLConnection con = (HttpURLConnection) new URL(link).openConnection();
		// The link must answer 200 for the confirmation to count.
		assertEquals(200, con.getResponseCode());
		con.disconnect();
	}

	private static File dataDir() throws Exception {
		// Reads BackupServer's private dataDir field by reflection.
		Field dir = AppTestSupport.server().getClass().getDeclaredField("dataDir");
		dir.setAccessible(true);
		return (File) dir.get(AppTestSupport.server());
	}

	/** Lets the album's cloud tick run (it syncs at most every 30 s). */
	private void tick() throws Exception {
		// Moves the looper clock 31 s ahead, past the 30 s interval, so one tick is due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		settle();
	}

	/** Special features item 2: synchronise shared collections. */
	private void sync() throws Exception {
		menu(R.id.action_special_features);
		shadowOf(shown(null, true)).clickOnItem(2);
		settle();
	}

	private void menu(int id) {
		AppTestSupport.menu(app, id);
	}

	/** Adds coins 0..n-1 of the first column, as taps in edit mode do. */
	private void addCoins(User user, int n) {
		for (int i = 0; i < n; i++) {
			Coin coin = column().coinSet.getCoins()[i];
			// Each coin gets one UserCoinData with its country and 1, without a condition, unlike
			// add.
			user.addCoin(coin, new UserCoinData(coin.getCountry(), 1));
		}
	}

	/** Adds copies of coin i of the first column, each with a condition (a trade needs one). */
	private void add(User user, int i, int copies) {
		Coin coin = column().coinSet.getCoins()[i];
		for (int n = 0; n < copies; n++) {
			UserCoinData data = new UserCoinData(coin.getCountry(), 1);
			data.setCoinCondition(CoinCondition.UNCIRCULATED);
			user.addCoin(coin, data);
		}
	}

	/** Collection menu, "trading partners", then the given item. */
	private void tradingMenu(int item) {
		menu(R.id.action_collection);
		shadowOf(shown(null, true)).clickOnItem(2);
		idle();
		shadowOf(shown(null, true)).clickOnItem(item);
		idle();
	}

	/** Waits for the question with this message or title and taps the button. */
	private void answer(int text, int button) throws Exception {
		// Everything from the first '%' on is cut, so a text with format arguments matches by its
		// fixed start; "Send to %s?" becomes "Send to ".
		String s = app.getString(text).replaceAll("%.*", "");
		waitFor(() -> shown(s, false)).getButton(button).performClick();
		idle();
	}

	private void fab() {
		app.findViewById(R.id.floating_action_button).performClick();
		idle();
	}

	/** The first column of the album on screen. */
	private CoinSetView column() {
		// The first view with a view holder, that is the first one bound on screen.
		for (CoinSetView v : app.getCoinSetViews())
			if (v.viewHolder != null) return v;
		throw new AssertionError("no column shown");
	}

	/** Types into the open input dialog and taps its OK. */
	private void type(String text) {
		AlertDialog d = shown(null, true);
		// Only the first EditText in the dialog's tree is filled.
		find(d.getWindow().getDecorView(), EditText.class).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	// ---- waiting and looking -------------------------------------------------------------------

	private static void idle() {
		AppTestSupport.idle();
	}

	/** Waits (up to 10 s) until no request of the app is running and the main looper is idle. */
	private static void settle() throws Exception {
		// The app's requests run on AsyncTask's shared pool, cast here to read its active and
		// queued counts.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		for (int i = 0; i < 200 && quiet < 3; i++) {
			idle();
			// Three quiet checks in a row, about 150 ms, count as settled, and any busy check
			// resets the count; after 200 rounds, about 10 s, it returns without failing.
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			Thread.sleep(50);
		}
		idle();
	}

	/**
	 * Checks up to 200 times, 50 ms apart, idling before each check, and fails the test after
	 * about 10 s.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("state not reached in 10 s");
	}

	/**
	 * The same polling, but it returns the first non-null value, so a dialog can be waited for and
	 * used at once.
	 */
	private static <T> T waitFor(java.util.function.Supplier<T> value) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			T t = value.get();
			if (t != null) return t;
			Thread.sleep(50);
		}
		throw new AssertionError("nothing shown in 10 s");
	}

	private SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Whether the album has told the user this message. */
	private boolean noted(int res, Object... args) {
		// The text is formatted with args and compared for equality with every notification so
		// far; a copy of the list is iterated, so notifications added meanwhile cannot disturb the
		// loop.
		String text = app.getString(res, args);
		for (Notification n : new ArrayList<>(NoteManager.getInstance().getNotifications()))
			if (n.getMessage().equals(text)) return true;
		return false;
	}

	/** The newest open dialog whose title or message holds the text, or (text null) the newest list or input dialog. */
	private static AlertDialog shown(String text, boolean list) {
		List<Dialog> all = ShadowDialog.getShownDialogs();
		// Walks back from the newest shown dialog, skipping closed ones and anything that is not
		// an AlertDialog.
		for (int i = all.size() - 1; i >= 0; i--) {
			if (!(all.get(i) instanceof AlertDialog) || !all.get(i).isShowing()) continue;
			AlertDialog d = (AlertDialog) all.get(i);
			ShadowAlertDialog s = shadowOf(d);
			// With text null, a dialog with a list view or an EditText matches; otherwise title
			// and message are joined by a space and searched, a null title reading as "null".
			if (text == null ? d.getListView() != null || find(d.getWindow().getDecorView(), EditText.class) != null
					: (s.getTitle() + " " + s.getMessage()).contains(text))
				return d;
		}
		return null;
	}

	private static <T> T find(View v, Class<T> type) {
		// Depth-first search that returns the first match in child order, or null.
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		return null;
	}
}
