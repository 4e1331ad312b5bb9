/*
 * Puts the app into a known state before each test and drives its UI the way a user would.
 * startController makes sure the one BackupServer runs and drops singletons. It then reloads the
 * users of Database, writes the consent flag and builds MainActivity. The other helpers tap menu
 * items and dialog entries and then idle the main looper, so posted work has run before a check.
 */
package de.talrafen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import de.talrafen.model.Database;
import de.talrafen.util.NoteManager;
import de.talrafen.view.MainActivity;
import stub.server.BackupServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the host does, for tests. Robolectric keeps static state between tests, so the
 * app's singletons are dropped first; the coin catalogue in Database stays built, as it does in a
 * running process, but its collections are read anew from this test's (empty) files.
 */
public final class AppTestSupport {

	/**
	 * Kept for the whole JVM run and never stopped here, so its accounts and files persist from
	 * one test to the next.
	 */
	private static BackupServer server;

	private AppTestSupport() {
	}

	/**
	 * The server stand-in, started once: BackupManager reads its address when it is first loaded,
	 * so every test of this run talks to the same one.
	 */
	public static BackupServer server() {
		if (server == null) {
			try {
				server = new BackupServer();
				// Port 0 takes any free port; the data goes into a new temp folder for each run.
				server.start(0, Files.createTempDirectory("server").toFile());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// Set after start, so getBaseUrl carries the chosen port.
			System.setProperty("de.talrafen.server", server.getBaseUrl());
		}
		return server;
	}

	/** A first start with the data-privacy consent already given, up to the built album. */
	public static MainActivity startApp() {
		return startController().get();
	}

	public static ActivityController<MainActivity> startController() {
		server();
		reset();
		Context app = RuntimeEnvironment.getApplication();
		// commit rather than apply, so the flag is written before MainActivity reads it during
		// setup.
		app.getSharedPreferences("global", Context.MODE_PRIVATE).edit().putBoolean("dsgvo_1", true).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	/** Drops the singletons a previous test left and reloads the collections from this test's files. */
	public static void reset() {
		try {
			// For each named class, every static field whose type is that class itself, its single
			// instance, is set to null; its other static fields keep their values.
			for (String name : new String[] { "util.NoteManager", "util.DialogHelper", "util.BackupManager",
					"util.UserHelper", "view.MessagesDialog" }) {
				Class<?> c = Class.forName("de.talrafen." + name);
				for (Field f : c.getDeclaredFields()) {
					if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
						f.setAccessible(true);
						f.set(null, null);
					}
				}
			}
			// Database itself is not dropped. When it exists, getInstance is called with the
			// application and a fresh NoteManager, then its user list is emptied and filled again
			// by the private loadAllUsers and initUsersAfterLoadAll, in that order.
			Database db = Database.getInstance();
			if (db != null) {
				Context app = RuntimeEnvironment.getApplication();
				Database.getInstance(app, NoteManager.getInstance(app), null);
				db.getUsers().clear();
				invoke(db, "loadAllUsers");
				invoke(db, "initUsersAfterLoadAll");
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void invoke(Object target, String method) throws ReflectiveOperationException {
		// Finds only a no-argument method declared on the runtime class itself; a missing name
		// throws NoSuchMethodException, which reset turns into IllegalStateException.
		Method m = target.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(target);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a menu item as a tap on it does. */
	public static boolean menu(MainActivity activity, int itemId) {
		// RoboMenuItem carries only the id; idle then runs whatever the handler posted.
		boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(itemId));
		idle();
		return handled;
	}

	public static AlertDialog latestAlert() {
		// Unchecked cast: a latest dialog that is not an AlertDialog throws ClassCastException,
		// and null is passed through.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static List<Dialog> shownDialogs() {
		return ShadowDialog.getShownDialogs();
	}

	/** The Info menu's item, as a tap on it does; gives the dialog it opens. */
	public static AlertDialog infoItem(MainActivity activity, int item) {
		menu(activity, R.id.action_info);
		// Clicks the entry at index item in the Info list, then returns the newest dialog, which
		// is the one that click opened.
		shadowOf(latestAlert()).clickOnItem(item);
		idle();
		return latestAlert();
	}

	/** The text of the dialog's message or of the one text view in its page. */
	public static String textIn(AlertDialog dialog) {
		TextView message = dialog.findViewById(android.R.id.message);
		// An empty message falls through to a search of the dialog's own view.
		if (message != null && message.getText().length() > 0) return message.getText().toString();
		return firstText(shadowOf(dialog).getView());
	}

	/**
	 * Depth first, children in order: it returns the first TextView's text even when that text is
	 * empty, or null when there is no TextView.
	 */
	private static String firstText(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String s = firstText(((ViewGroup) view).getChildAt(i));
				if (s != null) return s;
			}
		return null;
	}
}
