/*
 * Callback reporting that a user's collection was shared under a given id.
 */
package de.talrafen.listener;

import de.talrafen.model.User;

public interface CollectionListener {

    void collectionShared(User user, String collectionId);
}
