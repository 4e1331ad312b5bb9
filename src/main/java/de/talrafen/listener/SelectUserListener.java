package de.talrafen.listener;

import de.talrafen.model.User;

/**
 * Callback receiving the user picked from a selection, as used by MyClickListener.
 */
public interface SelectUserListener {

    void userSelected(User user);
}
