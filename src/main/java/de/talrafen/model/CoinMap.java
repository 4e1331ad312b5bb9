/*
 * Groups a user's UserCoinData entries by Coin in a HashMap, relying on Coin.equals and hashCode
 * to merge entries for the same coin. Counting methods sum the absolute counts of those entries.
 */
package de.talrafen.model;

import de.talrafen.util.CoinHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CoinMap {
    private Map<Coin, ArrayList<UserCoinData>> coins = new HashMap<>();

    public void addCoin(Coin coin, UserCoinData userCoinData) {
        ArrayList<UserCoinData> userCoinDatas = getOrCreateUserCoinDatas(coin);
        userCoinDatas.add(userCoinData);
    }

    /**
     * Goes through getOrCreateUserCoinDatas, so removing from a coin that is not in the map adds
     * it with an empty list. After that, isEmpty returns false even though nothing was stored.
     */
    public boolean removeCoin(Coin coin, UserCoinData userCoinData) {
        ArrayList<UserCoinData> userCoinDatas = getOrCreateUserCoinDatas(coin);
        int pos = CoinHelper.getUserCoinDataPos(userCoinDatas, userCoinData);
        // CoinHelper.getUserCoinDataPos reports -1 when the entry is missing; only that one
        // position is removed.
        if (pos != -1) {
            userCoinDatas.remove(pos);
            return true;
        }
        return false;
    }

    public ArrayList<UserCoinData> getOrCreateUserCoinDatas(Coin coin) {
        ArrayList<UserCoinData> userCoinDatas = coins.get(coin);
        if (userCoinDatas == null) {
            userCoinDatas = new ArrayList<>();
            coins.put(coin, userCoinDatas);
        }
        return userCoinDatas;
    }

    public boolean isEmpty() {
        return coins.isEmpty();
    }

    public int getCoinCount(Coin coin) {
        ArrayList<UserCoinData> userCoinDatas = coins.get(coin);
        if (userCoinDatas == null) {
            return 0;
        } else {
            int sum = 0;
            for (UserCoinData userCoinData : userCoinDatas) {
                // Absolute values are used, so negative counts also add to the total: counts 2 and
                // -1 give 3.
                sum += Math.abs(userCoinData.getCount());
            }
            return sum;
        }
    }

    public int getCount() {
        int sum = 0;
        for (Coin coin : coins.keySet()) {
            sum += getCoinCount(coin);
        }
        return sum;
    }

    /**
     * Returns the live map, so changes made by callers also change this object's counts.
     */
    public Map<Coin, ArrayList<UserCoinData>> getCoins() {
        return coins;
    }
}
