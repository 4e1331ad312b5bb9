/*
 * Builds a confirmation dialog for removing a coin, with a warning icon, the remove text as title
 * and again with a question mark as message, the caller's listener on yes and no action on no.
 */
package de.talrafen.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.talrafen.R;

public class RemoveCoinAlert extends AlertDialog.Builder {

    public RemoveCoinAlert(Context context, DialogInterface.OnClickListener listener) {
        super(context);
        setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.remove_coin).setMessage(context.getString(R.string.remove_coin) + "?").setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, null);
    }
}
