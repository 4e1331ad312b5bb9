package de.talrafen.view;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrafen.R;
import de.talrafen.model.Coin;
import de.talrafen.model.CoinSet;
import de.talrafen.model.CoinSetMintGroup;
import de.talrafen.model.CoinSetViewHolderData;
import de.talrafen.model.CollectingPreferences;
import de.talrafen.model.CompareUser;
import de.talrafen.model.StatisticCoinData;
import de.talrafen.model.User;
import de.talrafen.model.UserCoinData;
import de.talrafen.model.UserCoinDatas;
import de.talrafen.util.CoinHelper;
import de.talrafen.util.NoteManager;

import java.util.ArrayList;
import java.util.List;

/**
 * the view holder for the coin set
 */
public class CoinSetView {
    /**
     * Indexed by coinIndex. Indices 0-7 are the eight standard denominations from 1 cent to 2
     * euro, and 8-14 are extra 2-euro slots. Any coinIndex above 14 throws in getImageView.
     */
    public static final int[] imageViewIds = new int[] {
            R.id.imageView1cent, R.id.imageView2cent, R.id.imageView5cent, R.id.imageView10cent, R.id.imageView20cent, R.id.imageView50cent,
            R.id.imageView1euro, R.id.imageView2euro,
            R.id.imageView2euroEx1, R.id.imageView2euroEx2, R.id.imageView2euroEx3, R.id.imageView2euroEx4, R.id.imageView2euroEx5, R.id.imageView2euroEx6, R.id.imageView2euroEx7,
    };
    /**
     * Dividers exist only after the first seven denominations, so this array is shorter than
     * imageViewIds.
     */
    public static final int[] dividerViewIds = new int[] {
            R.id.divider1cent, R.id.divider2cent, R.id.divider5cent, R.id.divider10cent, R.id.divider20cent, R.id.divider50cent,
            R.id.divider1euro,
    };
    private static final String MINUS_STRING = "-";

    private MainActivity mainActivity;
    public CoinSet coinSet;
    public CoinSetViewHolderData holderData;
    public StatisticCoinData statData = new StatisticCoinData();
    // the column where this coin set view shall be rendered
    public int column = 0;
    private LinearLayout statisticsView;
    public CoinSetsRecyclerAdapter.ViewHolder viewHolder;
    public CoinSetView parentCoinSetView;
    public List<CoinSetView> childCoinSetViews;
    public int leftPositionOfYear;

    public CoinSetView(MainActivity mainActivity, int column, CoinSetViewHolderData holderData) {
        this.mainActivity = mainActivity;
        this.column = column;
        this.holderData = holderData;
    }

        /**
         * The list is created lazily, which is why hasChildViews checks for null. This also sets
         * the child's back reference, which isChildOfMintGroup relies on.
         */
        public void addChildCoinSetView(CoinSetView childCoinSetView) {
            if (childCoinSetViews == null) childCoinSetViews = new ArrayList<>();
            childCoinSetViews.add(childCoinSetView);
            childCoinSetView.parentCoinSetView = this;
        }

        public boolean isMintGroup() {
            return coinSet instanceof CoinSetMintGroup;
        }

        public boolean hasChildViews() {
            return childCoinSetViews != null && !childCoinSetViews.isEmpty();
        }

    /**
     * Returns null when asked for a column other than the one this set renders in. Callers must
     * check for null.
     */
    public LinearLayout getStatisticsView(int column) {
        if (this.column != column) return null;
        return statisticsView;
    }

    /**
     * Same column rule as getStatisticsView. This assumes viewHolder is set and its itemView is a
     * LinearLayout.
     */
    public LinearLayout getView(int column) {
        if (this.column != column) return null;
        return (LinearLayout) this.viewHolder.itemView;
    }

    public void setStatisticView(LinearLayout statisticsView) {
        this.statisticsView = statisticsView;
    }

    public void updateView(Coin coin, int coinIndex) {
        // The view holder can be bound to a different column than this set. In that case nothing
        // is drawn into it.
        if (viewHolder != null && this.column == viewHolder.column) {
            View coinImage = getImageView(coinIndex);
            if (coinImage != null) {
                setCoinViewProperties(coinImage, coin, holderData, hasChildViews(), coinIndex);
            }
        }
    }

        /**
     * Set the view properties for this coin view
     */
    public void setCoinViewProperties(final View v, Coin coin, CoinSetViewHolderData coinSetViewHolderData, boolean coinSetHasChildViews, int coinIndex) {
        // Sets visibility, image, text and markers of one coin view from the user counts and the
        // trading or compare state.
        User currentUser = mainActivity.getCurrentUser();
        CollectingPreferences prefs = mainActivity.getCurrentPrefs();
        UserCoinDatas userCoinDatas = coinSetViewHolderData.userCoinDatas.get(coinIndex);
        // hide/show coin
        v.setVisibility(coinSetViewHolderData.getCoinVisibility(coinIndex));
        boolean showImage;
        UserCoinDatas tradingCoinDatas = coinSetViewHolderData.tradingCoinDatas.get(coinIndex);
        // coin visibility
        int collectedPossibleCoins = userCoinDatas.getCollectedPossibleCoins();
        int singletonPossibleCoins = userCoinDatas.getSingletonPossibleCount();
        // Counts as collected only when every possible coin is collected and at least one exists.
        // For example, 0 of 0 is treated as not collected.
        if (collectedPossibleCoins >= singletonPossibleCoins && userCoinDatas.getCollectedPossibleCoins() != 0) {
            if (!prefs.prefShowOnlyMissingCoins) {
                // collected
                showImage = false;
            } else {
                // The INVISIBLE state is also written back into the holder data, so later
                // getCoinVisibility calls return it too.
                v.setVisibility(View.INVISIBLE);
                coinSetViewHolderData.setCoinVisibility(coinIndex, View.INVISIBLE);
                showImage = true;
            }
        } else {
            // not collected
            showImage = true;
        }
        if (mainActivity.isCompareUser() || mainActivity.isTradingUser()) {
            // Handle when tradingUser is set and coin has been added for the tradingUser
            boolean tradingEmpty = tradingCoinDatas != null && tradingCoinDatas.getSingletonPossibleCount() == 0 && tradingCoinDatas.getCountries().isEmpty();
            if (userCoinDatas.getCombined().getCount() == 0 || tradingEmpty) {
                // not set for current user or not set or available anymore for trading user
                if (tradingCoinDatas == null || tradingEmpty) {
                    // coins has not been added in tradingUser, hide the trading count
                    v.setVisibility(View.INVISIBLE);
                }
            } else {
                if (currentUser.isTradingUser() && currentUser.asTradingUser().isConfirmed()) {
                    // check coin counts when coin sets shall be equal
                    if (currentUser.asTradingUser().isInvertConfirmedDirection()) {
                        // For confirmed trades, the sign of the trading count decides showImage.
                        // The inverted direction flips which sign counts.
                        showImage = tradingCoinDatas.getCombined().getCount() < 0;
                    } else {
                        showImage = tradingCoinDatas.getCombined().getCount() > 0;
                    }
                } else {
                    // swap trading users for the comparison
                    CompareUser compareUser = currentUser.isTradingUser() ? currentUser.asTradingUser().getCompareUser() : ((CompareUser) currentUser);
                    showImage = !CoinHelper.isMyCoin(compareUser, userCoinDatas.getCombined().getCount());
                }
            }
        }
        ImageView coinImageView = v.findViewById(R.id.coinImage);
        try {
            CoinHelper.setCoinViewImage(mainActivity, coinImageView, coin, showImage, coinSetViewHolderData.imageSize);
        } catch (Exception e) {
            // Clearing the file makes later renders fall back to the default image. The
            // notification is shown only while the activity flag is unset, so repeated failures
            // report once.
            coin.setCoinImageFile(null);   // so that we load the default image that has been set
            if (!mainActivity.getLoadImageErrorShown()) {
                NoteManager.getInstance().showNotification(R.string.image_load_error);
                NoteManager.getInstance().addNotification("Image error: "+e.getMessage());
                mainActivity.setLoadImageErrorShown(true);
            }
        }
        TextView coinTextView = v.findViewById(R.id.coinTextView);
        String coinText = getCoinText(coinSetViewHolderData, coinSetHasChildViews, coinIndex);
        // A custom coin gets its title prepended, and a 2-Euro-CC with the common image gets its
        // year, e.g. "2015\n3".
        if (coin.isCustomCoin()) {
            coinText = coin.getCoinTitle() + "\n" + coinText;  // show coin title
        } else if (coin.getIs2ECC() && coin.getResId() == R.drawable.euro_muenze_rs_common_2euro) {
            // show year for the 2-Euro-CC that uses the common image
            coinText = coin.getYear() + "\n" + coinText;
        }
        coinTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.globalPrefs.prefTextSize2);
        coinTextView.setText(coinText);

        // only show rare marker when also prefShowOfficialCoinSetMarker is set
        View coinRareMarkerView = v.findViewById(R.id.coinRareMarkerView);
        coinRareMarkerView.setVisibility(prefs.prefShowOfficialCoinSetMarker && coin.isRare() ? View.VISIBLE : View.GONE);
        View coinNotExistsMarkerView = v.findViewById(R.id.coinNotExistsMarkerView);
        coinNotExistsMarkerView.setVisibility(coin.isNotExists() ? View.VISIBLE : View.GONE);
    }


    /**
     * Get the text, either number of coins to show for this coin or the own coin counts and/or
     * the coin notes and/or amounts to show
     * @return the text
     */
    private String getCoinText(CoinSetViewHolderData coinSetViewHolderData, boolean coinSetHasChildViews, int coinIndex) {
        CollectingPreferences prefs = mainActivity.getCurrentPrefs();
        User currentUser = mainActivity.getCurrentUser();
        UserCoinDatas userCoinDatas = coinSetViewHolderData.userCoinDatas.get(coinIndex);
        UserCoinDatas tradingCoinDatas = coinSetViewHolderData.tradingCoinDatas.get(coinIndex);
        UserCoinData userCoinData = userCoinDatas.getCombined();
        // && binds tighter than ||, so this reads: multi user, OR (EU AND one of the
        // year/series/extra-slot conditions), OR the set has child views.
        if (mainActivity.isMultiUser() || mainActivity.isEU() && (coinSetViewHolderData.euViewAsYearView || prefs.prefCollectYears || prefs.prefCollectSeries || coinIndex >= CoinSet.COINS_PER_SET_STD) || coinSetHasChildViews) {
            // Returns an empty text when no coin is possible at this slot.
            if (userCoinDatas.getSingletonPossibleCount() == 0) {
                return "";
            }
            // for multi users we only show the user count for each possible user
            // for EU user we either show the years or countries
            return tradingCoinDatas == null ? userCoinDatas.getCountsStr() : tradingCoinDatas.getCountsStrForTradingUser();
        } else {
            // for single user and sets without child views
            StringBuilder sb = new StringBuilder();
            if (tradingCoinDatas != null) {
                // show trading coin count at the first line
                int multiFactor = mainActivity.convertCount() ? -1 : 1;
                sb.append(tradingCoinDatas.getCombined().getCount() * multiFactor + "\n");
            }
            // The sign is dropped here. A trading user then subtracts the coins to keep, e.g.
            // count -3 with 1 to keep gives 2.
            int coinCount = Math.abs(userCoinData.getCount());
            if (mainActivity.isTradingUser() && userCoinData.getCount() != 0) {
                // there may be more coins that need to be keept as traded coins
                coinCount -= currentUser.asTradingUser().getCompareUser().getCollectionToUse(userCoinData.getCount()).getCollectingPreferences().prefTradingCoinsToKeep;
            }
            // display the coin count when more than one coin or more than the collected coins
            boolean showCoinCount = coinCount > 1 || coinCount > userCoinDatas.getCollectedPossibleCoins();
            boolean showAny = showCoinCount;
            if (showCoinCount) {
                sb.append(coinCount);  // we need to show at least the coin count
            }
            // next add the coin condition, note and price
            showAny = addCoinTextPart(userCoinData.getCoinCondition(), CoinHelper.getCoinConditionAbrText(mainActivity, userCoinData.getCoinCondition()), sb, showAny);
            showAny = addCoinTextPart(userCoinData.getNote(), "*", sb, showAny);
            // Paid and value always appear together, each on its own line, even if only one of
            // them is set.
            if (userCoinData.getPaid() != null || userCoinData.getValue() != null) {
                if (showAny) sb.append("\n"); // newline when anything has been set before
                sb.append(CoinHelper.formatDecimal(userCoinData.getPaid(), MINUS_STRING));
                sb.append("\n");
                sb.append(CoinHelper.formatDecimal(userCoinData.getValue(), MINUS_STRING));
            }
            return sb.toString();
        }
    }

    /**
     * Helper method to add coin text part
     * @param checkObj the value to add
     * @param valueStr the string to add
     * @param sb  the string builder
     * @param showAny whether any information has already been added
     * @return true as the new showAny flag when coin information could be added
     */

    private boolean addCoinTextPart(Object checkObj, String valueStr, StringBuilder sb, boolean showAny) {
        // A null checkObj adds nothing and keeps the flag. The separator goes only after an
        // earlier part, e.g. "2; VZ; *".
        if (checkObj == null) {
            return showAny;
        }
        if (showAny) {
            sb.append("; ");
        }
        sb.append(valueStr);
        return true;
    }

    public void setViewHolder(CoinSetsRecyclerAdapter.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public boolean isChildOfMintGroup() {
        return parentCoinSetView != null && parentCoinSetView.isMintGroup();
    }

    /**
     * Returns null before a view holder is set. coinIndex must lie within imageViewIds.
     */
    public View getImageView(int coinIndex) {
        if (viewHolder == null) {
            return null;
        }
        return viewHolder.itemView.findViewById(imageViewIds[coinIndex]);
    }
}
