/*
 * Extends CoinSet with no titles to group several coin sets that share one country and year.
 */
package de.talrafen.model;

import android.util.Log;

import java.util.ArrayList;

public class CoinSetMintGroup extends CoinSet {
    private ArrayList<CoinSet> coinSets = new ArrayList<>();

    public CoinSetMintGroup(Country country, int year) {
        super(country, year, null, null);
    }

    public void addCoinSet(CoinSet coinSet) {
        // Each new set is compared only with the first one. A year mismatch is logged but the set
        // is still added.
        if (!coinSets.isEmpty() && coinSets.get(0).getYear() != coinSet.getYear()) {
            Log.e("Eurocoins", "Wrong year for CoinSetMintGroup. "
                    + coinSets.get(0).getYear() + " != " + coinSet.getYear());
        }
        coinSets.add(coinSet);
    }

    public ArrayList<CoinSet> getCoinSets() {
        return coinSets;
    }
}
