/*
 * Runs the app once under Robolectric and keeps its state from one run to the next. The order of
 * steps matters. The server address property is set before the activity exists, and the saved data
 * is copied in before setup so the app reads it when it starts. The data is copied out only after
 * pause, stop and an idle loop, so whatever the app saves on stop is kept.
 */
package de.talrafen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import de.talrafen.view.MainActivity;
import stub.server.BackupServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host (README: mvn -B test -Dtest=AppStart). It does the
 * host's part: starts the server stand-in and points the app at it, gives the app the data it kept
 * in target/app-state from the last start, builds MainActivity as Android does, lets the main looper
 * run, writes a picture of the window (and of a dialog over it) to target/screen.png, stops the app
 * and keeps its data. -Dconsent=yes stands for the user's tap on Yes in the data-privacy dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Size of the rendered picture in pixels.
	 */
	private static final int WIDTH = 1080;
	private static final int HEIGHT = 1920;

	@Test
	public void start() throws Exception {
		BackupServer server = new BackupServer();
		// Port from -Dserver.port, or 0 when unset so the system picks a free port; the server's
		// data stays in target/server-data across runs.
		server.start(Integer.getInteger("server.port", 0), new File("target/server-data"));
		System.setProperty("de.talrafen.server", server.getBaseUrl());
		File state = new File("target/app-state");
		Context app = RuntimeEnvironment.getApplication();
		// On a first run target/app-state does not exist yet; copy then finds no files and leaves
		// the data dir as it is.
		copy(state, app.getDataDir());

		// setup() drives the activity through create, start, resume and visible, so its window
		// exists for the picture.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Taps only when consent=yes and the newest dialog is a showing AlertDialog; otherwise the
		// dialog stays open and is drawn into the picture.
		if ("yes".equals(System.getProperty("consent")) && dialog instanceof AlertDialog && dialog.isShowing()) {
			dialog.findViewById(R.id.btn_dsgvo_ack_yes).performClick();
			idle();
		}
		picture(controller.get(), new File("target/screen.png"));

		// Pause, then stop; the idle loop lets posted work finish before the data is copied out.
		controller.pause().stop();
		idle();
		copy(app.getDataDir(), state);
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void picture(MainActivity activity, File out) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		View window = activity.getWindow().getDecorView();
		layout(window, WIDTH, HEIGHT);
		window.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			// The dialog is laid out at nine tenths of the width and at most three quarters of the
			// height: 972 wide and up to 1440 high.
			layout(dialogView, WIDTH * 9 / 10, HEIGHT * 3 / 4);
			// Centres the dialog; a 972-wide view gets an x offset of (1080 - 972) / 2 = 54.
			canvas.translate((WIDTH - dialogView.getWidth()) / 2f, (HEIGHT - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screen written to " + out.getAbsolutePath());
	}

	private static void layout(View view, int width, int height) {
		// Width is exact and height is at most the limit, so the view takes its natural height up
		// to that limit.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	/** Copies the app's files and settings, as a device keeps them between two starts. */
	private static void copy(File from, File to) throws IOException {
		// Only the files directly inside files and shared_prefs are copied; subfolders are
		// skipped, files of the same name are overwritten, and files missing in from are not
		// deleted in to.
		for (String dir : new String[] { "files", "shared_prefs" }) {
			File source = new File(from, dir);
			File[] files = source.listFiles();
			if (files == null) {
				continue;
			}
			new File(to, dir).mkdirs();
			for (File file : files) {
				if (file.isFile()) {
					Files.copy(file.toPath(), new File(new File(to, dir), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
