/*
 * Callback contract for handing over one collected coin's data and signalling completion.
 */
package de.talrafen.listener;

import de.talrafen.model.CollectedCoin;

public interface BuildScreenListener {

    void setUserCoinData(CollectedCoin coinData);

    void finished();
}
