/*
 * Accumulates statistics over coins and collections. combine(User, Country, Coin, boolean) folds
 * one coin's entries from one collection into counters, sets and a running UserCoinData total.
 * combine(UserCoinDatas) merges another accumulator into this one. reset, called by the
 * constructor, reinitializes everything, and the getCounts... methods format the results through
 * CoinHelper.
 */
package de.talrafen.model;

import de.talrafen.util.CoinHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Summe von UserCoinData Objekten
 */
public class UserCoinDatas {

    /**
     * Incremented once per combined coin that had at least one nonzero entry.
     */
    private int collectedPossibleCoins; // wie viele muenzenarten in userCoinDatas gesammelt
    private int singletonPossibleCount; // wie viele Muenzenarten moeglich
    private int tradingCoinsSend;
    private int tradingCoinsReceive;
    private int nominalValue;
    private Set<Country> countries;
    private Set<User> users;
    private Set<Integer> years;

    /**
     * Has a null country; reset clears its date and values, so it starts from count 0.
     */
    private UserCoinData combinedUserCoinData = new UserCoinData(null, 0);
    private Map<Coin, Boolean> coins;

    public UserCoinDatas() {
        reset();
    }

    protected void reset() {
        combinedUserCoinData.reset();
        collectedPossibleCoins = 0;
        tradingCoinsReceive = 0;
        tradingCoinsSend = 0;
        singletonPossibleCount = 0;
        nominalValue = 0;
        countries = new HashSet<>();
        users = new HashSet<>();
        coins = new HashMap<>();
        years = new HashSet<>();
    }

    public void combine(User user, Country country, Coin coin, boolean isSingleton) {
        // getOrCreateUserCoinDatas inserts an empty list into the user's map for a coin the user
        // lacks, without marking the user dirty.
        ArrayList<UserCoinData> list = new ArrayList<>(user.getOrCreateUserCoinDatas(coin));
        boolean collected = false;
        for (UserCoinData userCoinData : list) {
            if (userCoinData.getCount() != 0) {
                // Receive accumulates as positive and send as negative. Without conversion, count
                // 1 adds 1 to receive and count -1 adds -1 to send; with conversion, -1 adds 1 to
                // receive and 1 adds -1 to send.
                if (user.isConvertCount()) {
                    if (userCoinData.getCount() < 0) {
                        tradingCoinsReceive += userCoinData.getCount() * -1;
                    } else {
                        tradingCoinsSend += userCoinData.getCount() * -1;
                    }
                } else {
                    if (userCoinData.getCount() > 0) {
                        tradingCoinsReceive += userCoinData.getCount();
                    } else {
                        tradingCoinsSend += userCoinData.getCount();
                    }
                }
                // Uses the signed count, so negative entries subtract their face value.
                nominalValue += userCoinData.getCount() * coin.getValue();
                countries.add(country);
                users.add(user);
                years.add(coin.getYear());
                collected = true;
            }
            // Zero-count entries are merged too: they add no count, but their paid, value, note
            // and condition still flow into the total.
            combinedUserCoinData.combine(userCoinData);
        }
        if (collected) {
            collectedPossibleCoins++;
        }
        if (isSingleton) {
            // Counts only coins that are not flagged isNotExists, or that the user has entries
            // for. Trades count only when the compare side has the coin, and either the trade is
            // confirmed or the compare count's magnitude exceeds prefTradingCoinsToKeep. Example:
            // with keep 1, a count of 2 counts, but 1 does not unless confirmed.
            if (!coin.isNotExists() || list.size() > 0) {
                if (!user.isTradingUser()) {
                    singletonPossibleCount++;
                } else {
                    if (user.asTradingUser().getCompareUser().hasCoin(coin)) {
                        int compareCoinCount = user.asTradingUser().getCompareUser().getCoinCount(coin);
                        User userToUse = user.asTradingUser().getCompareUser().getCollectionToUse(compareCoinCount);
                        if (user.asTradingUser().isConfirmed()
                                || Math.abs(compareCoinCount) > userToUse.getCollectingPreferences().prefTradingCoinsToKeep) {
                            singletonPossibleCount++;
                        }
                    }
                }
            }
        }
        // Overwrites any earlier flag for the same coin, unlike the merge below, which ORs the
        // flags.
        coins.put(coin, collected);
    }

    public void combine(UserCoinDatas userCoinDatas) {
        combinedUserCoinData.combine(userCoinDatas.getCombined());
        // Counters add, sets unite, and per-coin flags are ORed, with a coin missing here treated
        // as false.
        collectedPossibleCoins += userCoinDatas.collectedPossibleCoins;
        tradingCoinsSend += userCoinDatas.tradingCoinsSend;
        tradingCoinsReceive += userCoinDatas.tradingCoinsReceive;
        singletonPossibleCount += userCoinDatas.singletonPossibleCount;
        nominalValue += userCoinDatas.nominalValue;
        countries.addAll(userCoinDatas.getCountries());
        users.addAll(userCoinDatas.getUsers());
        years.addAll(userCoinDatas.getYears());
        for (Map.Entry<Coin, Boolean> entry : userCoinDatas.getCoins().entrySet()) {
            Boolean collected = coins.get(entry.getKey());
            if (collected == null) {
                collected = false;
            }
            coins.put(entry.getKey(), collected || entry.getValue());
        }

    }

    public int getNominalValue() {
        return nominalValue;
    }

    public UserCoinData getCombined() {
        return combinedUserCoinData;
    }

    public int getCollectedPossibleCoins() {
        return collectedPossibleCoins;
    }

    public int getSingletonPossibleCount() {
        return singletonPossibleCount;
    }

    public Set<Country> getCountries() {
        return countries;
    }

    public Set<Integer> getYears() {
        return years;
    }

    public Set<User> getUsers() {
        return users;
    }

    public Map<Coin, Boolean> getCoins() {
        return coins;
    }

    public Set<Coin> getCollectedCoins() {
        Set<Coin> result = new HashSet<>();
        for (Map.Entry<Coin, Boolean> entry : coins.entrySet()) {
            if (entry.getValue()) {
                Coin coin = entry.getKey();
                if (coin.getCommonTitle() != null) {
                    // Coins with a common title are replaced by the coin of the same value and
                    // title from the first coin set of their country and year, so variants
                    // collapse into one. This relies on that year having at least one set.
                    coin = coin.getCountry().getCoinSets(coin.getYear()).get(0).getCoin(coin.getValue(), coin.getCoinTitle());
                }
                result.add(coin);
            }
        }
        return result;
    }

    public String getCountsStr() {
        // The combined count is a signed net sum, so entries +1 and -1 give 0 here, whereas
        // User.getCoinCount would give 2.
        return CoinHelper.getStatCountString(collectedPossibleCoins, singletonPossibleCount, Math.abs(combinedUserCoinData.getCount()), false);
    }

    public String getCountsStrForTradingUser() {
        // tradingCoinsSend is accumulated as a non-positive number, and the true flag selects the
        // trading format.
        return CoinHelper.getStatCountString(tradingCoinsSend, singletonPossibleCount, tradingCoinsReceive, true);
    }
}
