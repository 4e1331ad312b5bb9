/*
 * Pairs a user and a coin with that user's data entries. Equality and hash use only the coin, so
 * entries for different users with the same coin are equal and collapse into one inside a hash set
 * or map.
 */
package de.talrafen.model;

import java.util.ArrayList;

public class CollectedCoin {
    private User user;
    private Coin coin;
    private ArrayList<UserCoinData> userCoinDatas;

    public CollectedCoin(User user, Coin coin, ArrayList<UserCoinData> userCoinDatas) {
        this.user = user;
        this.coin = coin;
        this.userCoinDatas = userCoinDatas;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CollectedCoin that = (CollectedCoin) o;

        // coin must be non-null here and in hashCode.
        return coin.equals(that.coin);

    }

    @Override
    public int hashCode() {
        return coin.hashCode();
    }

    public Coin getCoin() {
        return coin;
    }

    public ArrayList<UserCoinData> getUserCoinDatas() {
        return userCoinDatas;
    }

    public User getUser() {
        return user;
    }
}
