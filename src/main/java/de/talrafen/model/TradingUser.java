/*
 * Models a trade between two collections held by a CompareUser, as a User whose coins are the
 * coins offered for trading. While unconfirmed, it listens to both collections and re-diffs them
 * on every relevant change. The status string controls editing: unknown, confirmed (contains "@")
 * or the ucid of the side allowed to edit. getRemovedTradingCoins finds trade entries no longer
 * backed by the owning collection or needed to keep the minimum stock. checkTradingCoins tries to
 * replace each of these from that collection and shows a dialog for those it cannot replace.
 */
package de.talrafen.model;

import android.content.Context;
import android.util.Log;

import de.talrafen.R;
import de.talrafen.listener.CoinListener;
import de.talrafen.util.CoinHelper;
import de.talrafen.util.DialogHelper;
import de.talrafen.util.NoteManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TradingUser extends User implements CoinListener {

  public final static String STATUS_UNKNOWN = "?";
  public final static String STATUS_CONFIRMED_SUBSTRING = "@";
  private CompareUser compareUser;
  private String status = STATUS_UNKNOWN;
  private boolean executed = false;
  private boolean invertConfirmedDirection = false;
  private boolean confirmedButEditable = false;
  private String initUcidBaseCollection, initUcidCollection;

  public TradingUser(CollectingPreferences prefs) {
    super(prefs);
    // A new trading user starts editable as online data; setStatus clears this once the trade is
    // confirmed.
    getCollectingPreferences().dataIsOnlineCollection = true;
  }

  public TradingUser(CompareUser compareUser) {
    super(compareUser.getCollectingPreferences().globalPrefs);
    getCollectingPreferences().dataIsOnlineCollection = true;
    // The initial ucids are stored before setCompareUser so contains still matches them if the
    // compare user is later replaced.
    setInitUcidBaseCollection(compareUser.getBaseCollection().getUcid());
    setInitUcidCollection(compareUser.getCollection().getUcid());
    setCompareUser(compareUser);
  }

  @Override
  public boolean isTradingUser() {
    return true;
  }

  public CompareUser getCompareUser() {
    return compareUser;
  }

  public User getMyUnderlyingUser() {
    // Picks whichever side isMyCollection reports as mine, checking the base side first and
    // falling back to the other side.
    if (compareUser.getBaseCollection().isMyCollection()) {
      return compareUser.getBaseCollection();
    } else {
      return compareUser.getCollection();
    }
  }

  public String getInitUcidBaseCollection() {
    return initUcidBaseCollection;
  }

  public void setInitUcidBaseCollection(String initUcidBaseCollection) {
    this.initUcidBaseCollection = initUcidBaseCollection;
  }

  public String getInitUcidCollection() {
    return initUcidCollection;
  }

  public void setInitUcidCollection(String initUcidCollection) {
    this.initUcidCollection = initUcidCollection;
  }

  public void setCompareUser(CompareUser compareUser) {
    this.compareUser = compareUser;
    // Custom coins are excluded from the comparison.
    compareUser.setCoinFilter(new CompareUser.CoinFilter() {
      @Override
      public boolean accept(Coin coin) {
        return !coin.isCustomCoin();
      }
    });
    if (!isConfirmed()) { // confirmed trading-users will not change anymore
      compareUser.getBaseCollection().addCoinListener(this);
      compareUser.getCollection().addCoinListener(this);
      setName(compareUser.getBaseCollection().getPublicName() + "<->" + compareUser.getCollection().getPublicName());
      setPublicName(getName());
      // Marks the trading user changed so listeners pick up the new name and pairing.
      setDirty(true, null, Action.CHANGED);
    }
  }

  @Override
  public void refresh() {
    // Recomputes the diff between both collections before flagging the change.
    compareUser.diffCollections();
    setDirty(true, null, Action.CHANGED);
  }

  public CoinMap getRemovedTradingCoins() {
    CoinMap allRemovedTradingCoinMap = new CoinMap();
    for (Map.Entry<Coin, ArrayList<UserCoinData>> tradingCoinEntry : getCoins().entrySet()) {
      Coin tradingCoin = tradingCoinEntry.getKey();
      // Works on a copy so entries can be dropped while the loop still indexes the original list.
      ArrayList<UserCoinData> remainingUserCoinDataList = new ArrayList<UserCoinData>(tradingCoinEntry.getValue());
      int removed = 0;
      for (int i = 0; i < tradingCoinEntry.getValue().size(); i++) {
        UserCoinData tradingUserCoinData = tradingCoinEntry.getValue().get(i);
        ArrayList<UserCoinData> userCoinDatas =
            compareUser.getCollectionToUse(tradingUserCoinData.getCount()).getOrCreateUserCoinDatas(tradingCoin);
        int pos = CoinHelper.getUserCoinDataPos(userCoinDatas, tradingUserCoinData.getIndex());
        List<Integer> userCoinDatapositions = CoinHelper.getUserCoinDataAllPos(userCoinDatas, tradingUserCoinData);
        // An entry is released when its index is no longer in the owning collection, that entry
        // blocks trading, or no entry matching the trade data sits at that position.
        if (pos == -1 || userCoinDatas.get(pos).isBlockTrading() || !userCoinDatapositions.contains(pos)) {
          Log.i("eurocoins", "Trading-coin removed or blocked. " + tradingCoin.getSerString()
              + "; index: " + tradingUserCoinData.getIndex());
          allRemovedTradingCoinMap.addCoin(tradingCoin, tradingUserCoinData);
          // Shifts the index by the number already dropped from the copy. Example: entries 0, 1
          // and 2 with 0 and 2 dropped give remove(0) and then remove(1).
          remainingUserCoinDataList.remove(i - removed);
          removed++;
        }
      }

      if (!remainingUserCoinDataList.isEmpty()) { // check minimum coins to keep for trading
        // The first remaining entry's count decides which collection is checked for the minimum
        // for the whole coin.
        UserCoinData tradingUserCoinData = remainingUserCoinDataList.get(0);
        User collectionToUse = compareUser.getCollectionToUse(tradingUserCoinData.getCount());
        // removed carries over from the loop above, and each pass releases the next remaining
        // entry until none is left. Example: owner has 3, trade has 3, keep 1 gives 0 < 1, so one
        // entry is released and 1 < 1 stops.
        while (!remainingUserCoinDataList.isEmpty() && (collectionToUse.getCoinCount(tradingCoin) - getCoinCount(tradingCoin) + removed) < collectionToUse
            .getCollectingPreferences().prefTradingCoinsToKeep) {
          tradingUserCoinData = remainingUserCoinDataList.remove(0);
          Log.i("eurocoins", "Trading-coin released. " + tradingCoin.getSerString() + "; index: "
              + tradingUserCoinData.getIndex());
          allRemovedTradingCoinMap.addCoin(tradingCoin, tradingUserCoinData);
          removed++;
        }
      }
    }
    return allRemovedTradingCoinMap;
  }

  // return false = check in progress (dialog with coin-data will popup)
  public boolean checkTradingCoins(final Context ctx) {
    // Returns false without touching any coins while editing is not allowed.
    if (!isEditingAllowed())
      return false;
    if (confirmedButEditable) { // don't remove coin info editing confirmed trading-partner...
      return false;
    }
    // Entries found here are still in this trading user; each is removed below and then replaced
    // where possible.
    CoinMap allRemovedTradingCoinMap = getRemovedTradingCoins();

    final CoinMap allNotReplacedCoinsMap = new CoinMap();
    for (Map.Entry<Coin, ArrayList<UserCoinData>> userCoinDataEntry : allRemovedTradingCoinMap.getCoins().entrySet()) {
      ArrayList<UserCoinData> tradingCoinUserCoinDatas = getCoins().get(userCoinDataEntry.getKey());
      for (UserCoinData removedUserCoinData : userCoinDataEntry.getValue()) {
        Coin coin = userCoinDataEntry.getKey();
        Log.i("eurocoins", "Trading-coin replacement... " + coin.getSerString());
        // try to replace
        int pos = CoinHelper.getUserCoinDataPos(tradingCoinUserCoinDatas, removedUserCoinData.getIndex());
        // The removed entry is dropped from this trading user before any replacement is added, so
        // the counts below no longer include it.
        this.removeCoin(coin, pos);
        boolean tradingCoinReplaced = false;
        User collectionToUse = compareUser.getCollectionToUse(removedUserCoinData.getCount());
        // Replaces only if the owner still has more than the keep minimum beyond what is already
        // offered. Example: owner has 4, trade now holds 2, keep is 1, so 2 > 1 and a replacement
        // is tried.
        if ((collectionToUse.getCoinCount(coin) - getCoinCount(coin)) > collectionToUse.getCollectingPreferences().prefTradingCoinsToKeep) {
          List<Integer> userCoinDataPositions =
              CoinHelper.getUserCoinDataAllPos(
                  collectionToUse.getOrCreateUserCoinDatas(userCoinDataEntry.getKey()), removedUserCoinData);
          boolean isFallbackForOtherCondition = false;
          // if no userCoinDatas with same condition found then check if coin with any other condition can be used.
          if (userCoinDataPositions.isEmpty() || removedUserCoinData.getCoinCondition() == null) {
            ArrayList<UserCoinData> userCoinDatas = collectionToUse.getOrCreateUserCoinDatas(userCoinDataEntry.getKey());
            // CoinHelper picks one position from the owner's entries and is given this trading
            // user's own entries for the coin. A result of -1 leaves the candidate list as it was.
            int worstTradableCoinPos =
                CoinHelper.getWorstTradableCoinPosNotInSkip(userCoinDatas, getOrCreateUserCoinDatas(userCoinDataEntry
                    .getKey()));
            if (worstTradableCoinPos != -1) {
              userCoinDataPositions.clear();
              userCoinDataPositions.add(worstTradableCoinPos);
              isFallbackForOtherCondition = true;
            }
          }
          if (!userCoinDataPositions.isEmpty()) {
            // The first candidate that does not block trading is used, and the loop stops after
            // it.
            for (Integer userCoinDataPos : userCoinDataPositions) {
              UserCoinData replacementUserCoinData =
                  collectionToUse.getOrCreateUserCoinDatas(userCoinDataEntry.getKey()).get(userCoinDataPos);
              if (!replacementUserCoinData.isBlockTrading()) {
                Log.i("eurocoins", "Trading-coin replaced(added)");
                UserCoinData newUserCoinData = CoinHelper.cloneUserCoinData(coin, replacementUserCoinData);
                // The clone keeps the removed entry's count so the traded quantity stays the same.
                newUserCoinData.setCount(removedUserCoinData.getCount());
                addCoin(coin, newUserCoinData);
                tradingCoinReplaced = true;
                // The user is notified only when a coin of a different condition took the place of
                // the removed one.
                if (isFallbackForOtherCondition) {
                  String countryName = ctx.getText(coin.getCountry().getNameResId()).toString();
                  String coinName = CoinHelper.getCoinStringByValue(ctx, coin.getValue());
                  String commonTitle = "";
                  if (coin.getCommonTitle() != null)
                    commonTitle = coin.getCommonTitle();
                  String replacementCondition =
                      ctx.getText(replacementUserCoinData.getCoinCondition().getStrResId()).toString();
                  NoteManager.getInstance().showNotification(R.string.trading_coin_replaced_other_condition,
                      replacementCondition, countryName, Integer.valueOf(coin.getYear()), coinName, commonTitle);
                }
                break;
              }
            }
          } else {
            Log.i("eurocoins", "no available coin is matching the removed coin");
          }
        } else {
          Log.i("eurocoins", "no coins available for replacing");
        }
        if (!tradingCoinReplaced) {
          // couldn't replace coin
          allNotReplacedCoinsMap.addCoin(coin, removedUserCoinData);
        }
      }
    }

    // Coins that could not be replaced are shown together in one dialog.
    if (!allNotReplacedCoinsMap.isEmpty()) {
      ArrayList<CollectedCoin> collectedCoins = new ArrayList<CollectedCoin>();
      for (Map.Entry<Coin, ArrayList<UserCoinData>> entry : allNotReplacedCoinsMap.getCoins().entrySet()) {
        collectedCoins.add(new CollectedCoin(this, entry.getKey(), entry.getValue()));
      }
      DialogHelper.getInstance().showDlgCoins(collectedCoins, R.string.coins_removed_from_trading, null);
    }
    // True when nothing had to be shown, including when no entry was removed at all.
    return allNotReplacedCoinsMap.isEmpty();
  }

  @Override
  public boolean contains(String ucid) {
    // Matches its own ucid and both initial collection ucids before asking the compare user.
    if (getUcid().equals(ucid)) {
      return true;
    }
    if (ucid.equals(initUcidBaseCollection)) {
      return true;
    }
    if (ucid.equals(initUcidCollection)) {
      return true;
    }
    return compareUser.contains(ucid);
  }

  @Override
  public void collectionChanged(User collection, Coin coin, Action action) {
    // Sync and save events leave the content unchanged, so only other actions trigger a re-diff.
    if (action != Action.SYNCED && action != Action.SAVED) {
      refresh();
    }
  }

  public void setStatus(String status) {
    this.status = status;
    // Once confirmed, the data is no longer treated as an online collection.
    if (isConfirmed()) { // make this trading user readonly (if confirmed by user)
      getCollectingPreferences().dataIsOnlineCollection = false;
    }
    sendAction(null, CoinListener.Action.CHANGED);
  }

  /**
   * @return modifying possible?
   */
  public boolean isEditingAllowed() {
    // The checks run in order: an unknown status or an executed trade always blocks editing, and a
    // confirmed trade depends on confirmedButEditable. Otherwise editing is allowed only when
    // status equals the ucid of my side.
    if (status.equals(STATUS_UNKNOWN)) {
      return false;
    }
    if (isExecuted()) {
      return false;
    }
    if (isConfirmed()) {
      return confirmedButEditable;
    }
    return status.equals(getMyUnderlyingUser().getUcid());
  }

  @Override
  public boolean isMyselfInitiator() {
    return getCompareUser().getBaseCollection().isMyCollection();
  }

  public String getStatus() {
    return status;
  }

  public boolean isConfirmed() {
    // Any status containing "@" counts as confirmed, whatever else it holds.
    return status.contains(STATUS_CONFIRMED_SUBSTRING);
  }

  public void setExecuted(boolean executed) {
    this.executed = executed;
  }

  public boolean isExecuted() {
    return executed;
  }

  public boolean isInvertConfirmedDirection() {
    return invertConfirmedDirection;
  }

  public boolean isConfirmedButEditable() {
    return confirmedButEditable;
  }

  public void setInvertConfirmedDirection(boolean invertConfirmedDirection) {
    this.invertConfirmedDirection = invertConfirmedDirection;
  }

  public void setConfirmedButEditable(boolean enableEditingConfirmed) {
    this.confirmedButEditable = enableEditingConfirmed;
  }

}
