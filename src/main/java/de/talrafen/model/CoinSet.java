/*
 * Holds up to 15 coins for one country, year and title key in a fixed array. Slots 0 to 7 hold the
 * standard denominations from 1 cent to 2 euro, following the COIN_IDX constants. addCoin places
 * SpecialEuroCoin instances from slot 8 on. The series is looked up from the country once, at
 * construction; CoinSetMintGroup extends this class to group several sets.
 */
package de.talrafen.model;

import de.talrafen.util.CoinHelper;

public class CoinSet {
    /**
     * Coin.getFullTitle leaves a year of 0 out of its label.
     */
    public static final int NO_YEAR = 0;

    public static final int COINS_PER_SET = 15;
    public static final int COINS_PER_SET_STD = 8;
    public static final int COIN_IDX_1C = 0;
    public static final int COIN_IDX_2C = 1;
    public static final int COIN_IDX_5C = 2;
    public static final int COIN_IDX_10C = 3;
    public static final int COIN_IDX_20C = 4;
    public static final int COIN_IDX_50C = 5;
    public static final int COIN_IDX_1E = 6;
    public static final int COIN_IDX_2E = 7;
    /**
     * Falls inside the special-coin area that starts at COINS_PER_SET_STD.
     */
    public static final int COIN_IDX_ADD_CUSTOM_2E = 10;

    private CoinSetKey key;
    private Coin[] coins = new Coin[COINS_PER_SET];

    private Series series;

    public CoinSet(Country country, int year, String commonTitle, String specialTitle) {
        this.key = new CoinSetKey(country, year, commonTitle, specialTitle);
        // Runs after key is assigned, so the key is available if the country reads it from this
        // set. Fields of subclasses such as CoinSetMintGroup are not yet initialized during this
        // call.
        this.series = country.getCoinSetSeries(this);
    }

    public CoinSetKey getKey() {
        return key;
    }

    public int getYear() {
        return key.year;
    }

    public Country getCountry() {
        return key.country;
    }

    public String getCommonTitle() {
        return key.commonTitle;
    }

    public String getSpecialTitle() {
        return key.specialTitle;
    }

    public Coin[] getCoins() {
        return coins;
    }

    /**
     * Overwrites whatever the slot held. position must be between 0 and 14, or the array access
     * throws.
     */
    public void setCoin(int position, Coin coin) {
        coins[position] = coin;
    }

    /**
     * Get coin by value and coinTitle (for 2EuroCC, where old coins exists).
     * Returns null if no matching coin is found.
     */
    public Coin getCoin(int value, String coinTitle) {
        // Scans the slots in order and returns the lowest-index coin whose value and coin title
        // both match.
        for (int i = 0; i < coins.length; ++i) {
            if ((coins[i] != null) && (coins[i].getValue() == value)) {
                if (CoinHelper.objEquals(coins[i].getCoinTitle(), coinTitle)) {
                    return coins[i];
                }
            }
        }
        return null;
    }

    // Add a coin to this coinSet. Return position (index) of added coin, or -1 if the set is full
    public int addCoin(Coin coin) {

        // Special coins are placed after the standard coin slots
        int i = coin instanceof SpecialEuroCoin ? COINS_PER_SET_STD : 0;
        // A standard coin starts at slot 0 and can take a slot of 8 or above once slots 0 to 7 are
        // full. A special coin whose slots 8 and 9 are already filled lands in slot 10.
        for (; i < coins.length; ++i) {
            if (coins[i] == null) {
                coins[i] = coin;
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        String coinStr = "";
        for (Coin coin : coins) {
            if (coin != null) {
                coinStr += coin.getSerString() + "\n";
            }
        }

        return "CoinSet{" +
                "key=" + key +
                "coins=" + coinStr +
                '}';
    }

    public boolean isSeries() {
        return series != null;
    }

    public Series getSeries() {
        return series;
    }

    public boolean isMintGroup() {
        return this instanceof CoinSetMintGroup;
    }

    /**
     * Throws ClassCastException unless isMintGroup returns true.
     */
    public CoinSetMintGroup asMintGroup() {
        return (CoinSetMintGroup) this;
    }
}
