/*
 * Keeps one aggregate of coin statistics (inherited from UserCoinDatas) together with a
 * per-position UserCoinDatas for each of the CoinSet.COINS_PER_SET positions of a set. The
 * constructor fills every slot, so indexed reads never find null. sum and set fold new data into
 * both the slots and the inherited aggregate through combine. When a replaced slot already held
 * data, set rebuilds the aggregate from all slots.
 */
package de.talrafen.model;

import android.util.Log;

import de.talrafen.util.CoinHelper;

public class StatisticCoinData extends UserCoinDatas {

  /**
   * Indexed by coin position in a set; each slot is owned by this object and replaced by set.
   */
  private UserCoinDatas[] userCoinDatasArray = new UserCoinDatas[CoinSet.COINS_PER_SET];

  public StatisticCoinData() {
    for (int i = 0; i < CoinSet.COINS_PER_SET; i++) {
      userCoinDatasArray[i] = new UserCoinDatas();
    }
  }

  public UserCoinDatas getUserCoinDatas(int coinIdx) {
    // An out-of-range index returns a fresh object that is not stored, so changes made to it are
    // lost.
    if (coinIdx < 0 || coinIdx > userCoinDatasArray.length - 1) {
      Log.e("eurocoinalbum", "invalid index");
      return new UserCoinDatas();
    }
    return userCoinDatasArray[coinIdx];
  }

  public void sum(StatisticCoinData other) {
    combine(other);
    for (int i = 0; i < CoinSet.COINS_PER_SET; i++) {
      // indices above 8 are all summed up into index 8
      int collectedCoinPossIdx = Math.min(i, CoinSet.COINS_PER_SET_STD);
      if (userCoinDatasArray[i] == null) {
        userCoinDatasArray[i] = null;
      } else {
        userCoinDatasArray[collectedCoinPossIdx].combine(other.userCoinDatasArray[i]);
      }
    }
  }

  /**
   * coinIdx is not range-checked here, unlike getUserCoinDatas.
   */
  public void set(int coinIdx, UserCoinDatas userCoinDatas) {
    boolean needRecalc = false;
    // A nonzero count in the old slot means its data may already be in the aggregate, so the whole
    // aggregate is rebuilt rather than just adding the new data.
    if (userCoinDatasArray[coinIdx].getSingletonPossibleCount() > 0) {
      needRecalc = true;
    }
    userCoinDatasArray[coinIdx] = userCoinDatas;
    if (needRecalc) {
      recalc();
    } else {
      combine(userCoinDatas);
    }
  }

  private void recalc() {
    // Clears the inherited aggregate, then re-adds every slot, so it reflects exactly the current
    // array.
    reset();
    for (int i = 0; i < CoinSet.COINS_PER_SET; i++) {
      combine(userCoinDatasArray[i]);
    }
  }

  /**
   * return statistic-info-string for compare-dialog
   * 
   * @return (may return empty String)
   */
  public String getCountsStrForTradingUser(int coinIdx) {
    UserCoinDatas userCoinDatas = userCoinDatasArray[coinIdx];
    if (userCoinDatas.getSingletonPossibleCount() == 0) {
      return "";
    }
    return userCoinDatas.getCountsStrForTradingUser();
  }

  /**
   * return statistic-info-string for coinDetails-screen
   * 
   * @return (may return empty String)
   */
  public String getCountsStr(int coinIdx) {
    UserCoinDatas userCoinDatas = userCoinDatasArray[coinIdx];
    if (userCoinDatas.getSingletonPossibleCount() == 0) {
      return "";
    }
    return CoinHelper.getStatCountString(userCoinDatas.getCollectedPossibleCoins(),
        userCoinDatas.getSingletonPossibleCount(), userCoinDatas.getCombined().getCount(), false);
  }
}
