/*
 * Keeps an in-memory, newest-first list of Notification entries and shows messages either as a
 * toast or through MessagesDialog. A single shared instance is reached through getInstance. Toast
 * messages are stored with the flag true and dialog messages with false. getNotifications hands
 * out the list itself, so callers see later additions and can delete or clear entries.
 */
package de.talrafen.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import de.talrafen.R;
import de.talrafen.model.Notification;
import de.talrafen.view.MessagesDialog;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class NoteManager {
    /**
     * Set by getInstance(Context). Until then the no-argument getInstance returns null.
     */
    private static NoteManager instance;

    /**
     * Show only once
     */
    private boolean accountNotActiveShown = false;

    private Context context;
    private LinkedList<Notification> notifications = new LinkedList<Notification>();

    public NoteManager(Context context) {
        this.context = context;
    }

    /**
     * how_to_unlock is routed to a toast instead of the dialog. account_not_activated is shown
     * only once per instance, and later calls return silently.
     */
    public void showNotification(int resourceId, Object... format) {
        String msg = context.getString(resourceId, format);
        if (resourceId == R.string.how_to_unlock) {
            showToast(msg);
            return;
        } else if (resourceId == R.string.account_not_activated) {
            if (accountNotActiveShown)
                return;
            accountNotActiveShown = true;
        }
        showNotification(msg);
    }

    public void showToast(int resourceId, Object... format) {
        showToast(context.getString(resourceId, format));
    }

    public void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        addNotification(msg);
    }

    public void showNotification(String msg) {
        // The false flag separates dialog entries from toast entries, which addNotification stores
        // with true.
        Notification msgObj = new Notification(msg, false, new Date());
        // addFirst keeps the newest message at the head of the list.
        notifications.addFirst(msgObj);

        Log.i("Eurocoins", msg);
        MessagesDialog.getInstance().showMessage(msgObj);
    }

    public void addNotification(int resourceId, Object... format) {
        addNotification(context.getString(resourceId, format));
    }

    public void addNotification(String msg) {
        Log.i("Eurocoins", msg);
        Notification msgObj = new Notification(msg, true, new Date());
        notifications.addFirst(msgObj);
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    /**
     * Creates the instance on first call. Later calls keep the existing list but replace its
     * context.
     */
    public static NoteManager getInstance(Context context) {
        if (instance == null)
            instance = new NoteManager(context);
        else
            instance.context = context;
        return instance;
    }

    public static NoteManager getInstance() {
        return instance;
    }

    public void deleteMessage(Notification n) {
        notifications.remove(n);
    }

    public void clear() {
        notifications.clear();
    }
}
