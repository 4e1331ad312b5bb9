/*
 * Checks how NoteManager messages appear. A new message pops up in a dialog holding a
 * RecyclerView, and the history opened from info row 4 lists the same entries as NoteManager. A
 * swipe on a row removes it from both. Helpers walk the dialogs Robolectric recorded as shown,
 * find the RecyclerView in each and match rows by the text in R.id.row_item. A second test gives
 * MessagesDialog a null context, then a finishing activity, and expects no dialog.
 */
package de.talrafen.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import de.talrafen.AppTestSupport;
import de.talrafen.R;
import de.talrafen.model.Notification;
import de.talrafen.util.NoteManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesDialogTest {

	/** Job 60: a message pops up, the history lists it newest first, a swipe deletes it. */
	@Test
	public void messagePopsUpAndHistorySwipeDeletes() {
		MainActivity activity = AppTestSupport.startApp();
		NoteManager.getInstance().showNotification("first note");
		AppTestSupport.idle();
		assertNotNull(listShowing("first note"));

		AppTestSupport.infoItem(activity, 4);
		List<Notification> history = NoteManager.getInstance().getNotifications();
		RecyclerView list = listShowing("first note");
		assertEquals(history.size(), list.getAdapter().getItemCount());
		// Row 0 of the list must match history entry 0, the newest.
		assertEquals(history.get(0).getMessage(), rowText(list, 0));

		int before = history.size();
		View row = rowWithText(list, "first note");
		swipe(list, row);
		assertEquals(before - 1, history.size());
		// The swipe must shrink both the stored history and the list's adapter by one.
		assertEquals(before - 1, list.getAdapter().getItemCount());
		for (Notification n : history)
			assertFalse("first note".equals(n.getMessage()));
	}

	/** Without a usable activity the message is kept in the history only. */
	@Test
	public void noContextOrFinishingActivityShowsNothing() {
		AppTestSupport.reset();
		Notification note = new Notification("lost", false, new Date());
		// With a null context showMessage has nothing to show in, and with a finished activity
		// showMessages must hold back as well.
		MessagesDialog.getInstance().setContext(null);
		MessagesDialog.getInstance().showMessage(note);
		AppTestSupport.idle();
		Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
		finishing.finish();
		MessagesDialog.getInstance().setContext(finishing);
		MessagesDialog.getInstance().showMessages(Collections.singletonList(note), false);
		AppTestSupport.idle();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	private static RecyclerView listShowing(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Dialogs that were shown and later closed stay in Robolectric's list, so only those
			// still showing are searched.
			if (!d.isShowing() || !(d instanceof AlertDialog)) continue;
			RecyclerView list = find(d.getWindow().getDecorView());
			if (list != null && rowWithText(list, text) != null) return list;
		}
		return null;
	}

	private static RecyclerView find(View v) {
		if (v instanceof RecyclerView) return (RecyclerView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				RecyclerView r = find(((ViewGroup) v).getChildAt(i));
				if (r != null) return r;
			}
		return null;
	}

	private static String rowText(RecyclerView list, int position) {
		// Only laid-out rows have a view; for a position that is not laid out, row is null here.
		View row = list.getLayoutManager().findViewByPosition(position);
		return ((TextView) row.findViewById(R.id.row_item)).getText().toString();
	}

	private static View rowWithText(RecyclerView list, String text) {
		// Only attached children are searched, so a row outside the laid-out part of the list is
		// not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (text.equals(((TextView) row.findViewById(R.id.row_item)).getText().toString())) return row;
		}
		return null;
	}

	/** Drags the row to the right, as a finger does, and lets the swipe animation end. */
	private static void swipe(RecyclerView list, View row) {
		long t = SystemClock.uptimeMillis();
		// Touches at the row's vertical middle so the events land on that row.
		float y = row.getTop() + row.getHeight() / 2f;
		float w = list.getWidth();
		// Down near the left edge, then ten moves each 9% of the width further at 10 ms apart,
		// then up at 90% of the width after 110 ms: a rightward drag across most of the list.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 5 + w * 0.09f * i, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 5 + w * 0.9f, y, 0));
		// Twenty 100 ms steps of the main looper, two seconds in all, let the swipe animation and
		// the removal run.
		for (int i = 0; i < 20; i++)
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
