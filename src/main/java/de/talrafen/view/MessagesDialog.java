/*
 * Singleton that shows notifications in an AlertDialog holding a swipeable RecyclerView, always
 * working on the main thread through a Handler. showMessage appends to the dialog when it is open
 * and opens one when it is not. showMessages snapshots the list and always opens a new dialog,
 * closing any open one first. setContext must be called with the current activity first: without a
 * context, or while its activity is finishing, nothing is shown.
 */
package de.talrafen.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.talrafen.R;
import de.talrafen.model.Notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pops up every message NoteManager shows, and shows the message history. A swipe deletes a
 * message.
 */
public class MessagesDialog {
	private static MessagesDialog instance;

	/**
	 * Bound to the main looper, so posts from worker threads run on the UI thread, where the
	 * dialog and adapter are touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	private AlertDialog dialog;
	private MessagesAdapter adapter;

	/**
	 * Created on the first call; AppTestSupport.reset clears this static field by reflection.
	 */
	public static MessagesDialog getInstance() {
		if (instance == null)
			instance = new MessagesDialog();
		return instance;
	}

	/**
	 * The dialog of an earlier activity is dropped.
	 */
	public void setContext(Context context) {
		this.context = context;
		dialog = null;
		adapter = null;
	}

	/**
	 * Appended to the open dialog, or shown in a new one.
	 */
	public void showMessage(final Notification notification) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// adapter is set right after dialog in show, so a showing dialog always has its
				// adapter here.
				if (dialog != null && dialog.isShowing()) {
					adapter.addMessage(notification);
				} else {
					show(Collections.singletonList(notification));
				}
			}
		});
	}

	/**
	 * Shows the given messages (the history, newest first); the flag is not used.
	 */
	public void showMessages(List<Notification> notifications, boolean append) {
		// Copied before posting, so later changes to the caller's list do not reach the dialog.
		final List<Notification> copy = new ArrayList<>(notifications);
		handler.post(new Runnable() {
			@Override
			public void run() {
				show(copy);
			}
		});
	}

	private void show(List<Notification> notifications) {
		// Without a usable context the messages are dropped, not kept for later.
		if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()))
			return;
		final MessagesAdapter messagesAdapter = new MessagesAdapter();
		for (Notification notification : notifications)
			messagesAdapter.addMessage(notification);

		RecyclerView recyclerView = new RecyclerView(context);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(messagesAdapter);
		new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
			@Override
			public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				// The swiped row's adapter position is passed to deleteMessage.
				messagesAdapter.deleteMessage(viewHolder.getAdapterPosition());
			}
		}).attachToRecyclerView(recyclerView);

		// Only one dialog stays open: a showing one is closed before the new one is built.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		try {
			dialog = new AlertDialog.Builder(context).setTitle(R.string.action_show_notifications)
					.setView(recyclerView).setPositiveButton(R.string.close, null).show();
			adapter = messagesAdapter;
		} catch (WindowManager.BadTokenException e) {
			Log.w("Eurocoins", "Messages not shown", e);
		}
	}
}
