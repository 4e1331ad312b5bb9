/*
 * Callback notified when a user's collection changes for a coin, tagged with one of eight action
 * kinds.
 */
package de.talrafen.listener;

import de.talrafen.model.Coin;
import de.talrafen.model.User;

public interface CoinListener {

    void collectionChanged(User user, Coin coin, Action action);

    public enum Action {
        ADDED, REMOVED, CHANGED, SYNCED, COINSET, SAVED, UPLOADED, DOWNLOADED
    }

}
