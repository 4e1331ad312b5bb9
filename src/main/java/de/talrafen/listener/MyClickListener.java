/*
 * Handles a tap on one coin slot of a coin set view and picks the outcome by screen mode. Expanded
 * sets, empty slots, multi-user mode and locked EU mode divert early; otherwise a slot that
 * already holds coins opens the coin data dialog, editable only when unlocked, and an empty slot
 * gets one coin added for the current user.
 */
package de.talrafen.listener;

import android.content.DialogInterface;
import android.view.View;

import de.talrafen.R;
import de.talrafen.model.Coin;
import de.talrafen.model.CoinSetViewHolderData;
import de.talrafen.model.User;
import de.talrafen.model.UserCoinData;
import de.talrafen.util.NoteManager;
import de.talrafen.view.CoinSetView;
import de.talrafen.view.MainActivity;

import java.util.ArrayList;
import java.util.Set;

public class MyClickListener implements View.OnClickListener {

    private MainActivity mainActivity;
    private CoinSetView coinSetView;
    /**
     * Index into the coin set array, also used for the slot's statistics and user coin data lists.
     */
    private int coinIndex;
    private final CoinSetViewHolderData holderData;

    public MyClickListener(MainActivity mainActivity, CoinSetView coinSetView, int coinIndex, CoinSetViewHolderData holderData) {
        super();
        this.mainActivity = mainActivity;
        this.coinSetView = coinSetView;
        this.coinIndex = coinIndex;
        this.holderData = holderData;
    }

    @Override
    public void onClick(View v) {
        if (coinSetView.hasChildViews()) {
            NoteManager.getInstance().showNotification(R.string.click_the_coin_set_expand_button);
            return;
        }
        final Coin coin = coinSetView.coinSet.getCoins()[coinIndex];
        if (coin == null) {
            return;
        }
        // In multi-user mode a tap only offers switching to a user holding this coin; with no
        // holders nothing happens.
        if (mainActivity.isMultiUser()) {
            Set<User> usersForCoin = coinSetView.statData.getUserCoinDatas(coinIndex).getUsers();
            if (usersForCoin.size() > 0) {
                mainActivity.getDialogHelper().showDlgUserSelection(new ArrayList<>(usersForCoin), new SelectUserListener() {

                    @Override
                    public void userSelected(User user) {
                        mainActivity.switchToUser(user, true, null);
                    }
                }, 0);
            }
            return;
        } else if (mainActivity.isEU() && mainActivity.getModeLocked()) {
            mainActivity.getDialogHelper().showCoins(holderData.userCoinDatas.get(coinIndex).getCollectedCoins(), null);
            return;
        }
        // A nonzero combined count means the slot holds coins; after an unlocked edit the dismiss
        // listener refreshes this slot's statistics.
        if (holderData.userCoinDatas.get(coinIndex).getCombined().getCount() != 0) {
            ArrayList<Coin> alienCoins = getAlienCoins(coin, holderData.userCoinDatas.get(coinIndex).getCoins().keySet());
            if (mainActivity.getModeLocked()) {
                mainActivity.getDialogHelper().showDlgUserCoinData(coin, false, alienCoins, 0, null);
            } else {
                mainActivity.getDialogHelper().showDlgUserCoinData(coin, true, alienCoins, 0, new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mainActivity.updateStatistics(holderData, coinSetView, coinIndex, coin);
                    }
                });
            }
        } else {
            if (mainActivity.getModeLocked()) {
                mainActivity.getDialogHelper().showToastHowToUnlock();
            } else {
                // Coins marked as not existing can't be added by a tap; the toast points to long
                // touch.
                if (coin.isNotExists()) {
                    mainActivity.getDialogHelper().showToastUseLongTouch();
                } else {
                    // Adds one copy with the coin's country, then refreshes this slot.
                    mainActivity.getCurrentUser().addCoin(coin, new UserCoinData(coin.getCountry(), 1));
                    mainActivity.updateStatistics(holderData, coinSetView, coinIndex, coin);
                }
            }
        }
    }

    /**
     * Collects, in set iteration order, the coins of allUsersCoins not contained in the current
     * user's list for this coin; an empty set gives an empty result.
     */
    private ArrayList<Coin> getAlienCoins(Coin coin, Set<Coin> allUsersCoins) {
        ArrayList<UserCoinData> myCoins = mainActivity.getCurrentUser().getOrCreateUserCoinDatas(coin);
        ArrayList<Coin> result = new ArrayList<>(myCoins.size());
        for (Coin userCoin : allUsersCoins) {
            if (!myCoins.contains(userCoin)) {
                result.add(userCoin);
            }
        }
        return result;
    }
}
