/*
 * Collects search hits as a nested map from coin to user to that user's UserCoinData list, and
 * counts every addFoundCoin call.
 */
package de.talrafen.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CoinSearch {
    private Map<Coin, Map<User, ArrayList<UserCoinData>>> foundCoins;
    private int numberOfItems = 0;

    public CoinSearch() {
        this.foundCoins = new HashMap<>();
    }

    public void addFoundCoin(Coin coin, User user, UserCoinData userCoinData) {
        Log.i("Eurocoins", "found coin:" + coin.getSerString());
        // The counter goes up before the null checks, so calls with a null user or null data still
        // count. numberOfItems can therefore exceed the number of stored data entries.
        ++numberOfItems;

        Map<User, ArrayList<UserCoinData>> users = foundCoins.get(coin);
        if (users == null) {
            users = new HashMap<>();
            foundCoins.put(coin, users);
        }
        // A null user leaves the coin registered with an empty user map. A null data entry leaves
        // the user registered with an empty list.
        if (user == null) return;

        ArrayList<UserCoinData> userArray = users.get(user);
        if (userArray == null) {
            userArray = new ArrayList<>();
            users.put(user, userArray);
        }
        if (userCoinData == null) return;

        userArray.add(userCoinData);
    }

    public Map<Coin, Map<User, ArrayList<UserCoinData>>> getFoundCoins() {
        return foundCoins;
    }

    public int getNumberOfItems() {
        return this.numberOfItems;
    }
}
