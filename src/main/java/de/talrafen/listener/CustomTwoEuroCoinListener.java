/*
 * Deletes a user-created commemorative coin from the database once no user holds it. It gathers
 * the coin plus one copy per common coin set title of its country, checks every user for any of
 * these, and only if none is held removes them all and marks the acting user dirty with a COINSET
 * action.
 */
package de.talrafen.listener;

import android.util.Log;

import de.talrafen.model.Coin;
import de.talrafen.model.Database;
import de.talrafen.model.SpecialEuroCoin;
import de.talrafen.model.User;

import java.util.ArrayList;

public class CustomTwoEuroCoinListener implements CoinListener {

    private de.talrafen.model.Database database;

    public CustomTwoEuroCoinListener(Database database) {
        this.database = database;
    }

    @Override
    public void collectionChanged(User user, Coin coin, Action action) {
        // Only REMOVED actions on custom coins go on; everything else leaves the database
        // untouched.
        if(coin == null || coin.isCustomCoin()==false || action != Action.REMOVED) return;
        ArrayList<SpecialEuroCoin> commemorativeCoins = new ArrayList<>(coin.getCountry().getCommonCoinSetTitles().size());
        commemorativeCoins.add((SpecialEuroCoin) coin);
        if(coin.getCountry().getCommonCoinSetTitles().size()>0) {
            for(String coinSetTitle : coin.getCountry().getCommonCoinSetTitles()) {
                commemorativeCoins.add(new SpecialEuroCoin(coin.getCountry(), coin.getYear(), coin.getValue(), coin.getIs2ECC(), coinSetTitle, coin.getSpecialTitle(), coin.getCoinTitle(), coin.getShortTitleResId(), coin.isCustomCoin(), coin.getCoinImageFile()));
            }
        }
        for(User u: database.getUsers()) {
            for(SpecialEuroCoin commemorativeCoin: commemorativeCoins) {
                if(u.hasCoin(commemorativeCoin)) {
                    Log.i("Eurocoins", "hasCustomCoin "+u.getName());
                    // One holder of any variant keeps every variant in the database.
                    return;
                }
            }
        }
        for(SpecialEuroCoin commemorativeCoin: commemorativeCoins) {
            database.removeCustomEuroCoin(commemorativeCoin);
        }
        user.setDirty(true, coin, Action.COINSET);
    }
}
