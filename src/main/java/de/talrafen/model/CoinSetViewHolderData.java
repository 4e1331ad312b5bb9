/*
 * Holds the display state for one row of coin sets: per-column coin visibility, coin data lists,
 * flag and expand-button settings, and click listeners for each coin slot. setVisibility also
 * refreshes the attached adapter, if one is set.
 */
package de.talrafen.model;

import android.view.View;

import de.talrafen.listener.MyClickListener;
import de.talrafen.view.CoinSetView;
import de.talrafen.view.CoinSetsRecyclerAdapter;

import java.util.ArrayList;

public class CoinSetViewHolderData {
    public int columnNumber;

    public Integer viewColumnNumber;

    private int visibility;

    /**
     * The 15 is only an initial capacity; both lists start empty.
     */
    public ArrayList<UserCoinDatas> userCoinDatas = new ArrayList<>(15);
    public ArrayList<UserCoinDatas> tradingCoinDatas = new ArrayList<>(15);
    private ArrayList<Integer> coinVisibility = new ArrayList<>(15);

    public int year;
    public String yearText1Text;
    public String yearText2Text;
    public String yearText3Text;
    public int yearText1Visibility;
    public int yearText2Visibility;
    public int yearDividerVisibility;

    public int flagResId;
    public int flagVisibility;
    public boolean onlyTop;
    public View.OnClickListener flagOnClickListener;

    public int btnExpandVisibility;
    public int btnExpandImageResource;
    public View.OnClickListener btnExpandOnClickListener;
    public boolean btnExpandOnlyTop;

    public boolean euViewAsYearView;
    public CoinSetView coinSetView;

    public boolean isMintGroup;
    public int imageSize;

    /**
     * Has one listener slot for each of the CoinSet.COINS_PER_SET coin positions.
     */
    public MyClickListener[] myClickListener = new MyClickListener[CoinSet.COINS_PER_SET];
    public ArrayList<Boolean> skipCoin = new ArrayList<>(CoinSet.COINS_PER_SET);

    public CoinSetViewHolderData(int columnNumber) {
        this.columnNumber = columnNumber;
    }

    public void setFlagVisibility(int visibility, boolean onlyTop) {
        this.flagVisibility = visibility;
        this.onlyTop = onlyTop;
    }

    public void setFlagImageResource(int resId) {
        this.flagResId = resId;
    }

    public void setFlagOnClickListener(View.OnClickListener flagOnClickListener) {
        this.flagOnClickListener = flagOnClickListener;
    }

    // return true if at least one coin is visible
    public boolean hasVisibleCoins() {
        // Returns false when no column visibility has been set yet.
        for (Integer coinVis : coinVisibility) {
            if (coinVis == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the value when the column already exists. Otherwise it inserts at col, which only
     * works when col equals the current size, so columns must be filled in order 0, 1, 2. Setting
     * column 3 when only column 0 exists throws IndexOutOfBoundsException.
     */
    public void setCoinVisibility(int col, int visibility) {
        if (coinVisibility.size() > col) {
            coinVisibility.set(col, visibility);
        } else {
            coinVisibility.add(col, visibility);
        }
    }

    public int getCoinVisibility(int col) {
        // Columns that were never set report GONE.
        return col >= coinVisibility.size() ? View.GONE : coinVisibility.get(col);
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
        // Without an adapter only the field is stored. With one, the whole data set is reported as
        // changed.
        if (recyclerAdapter == null) return;
        recyclerAdapter.notifyDataSetChanged();
    }

    private CoinSetsRecyclerAdapter recyclerAdapter;
    public void setRecyclerAdapter(CoinSetsRecyclerAdapter recyclerAdapter) {
        this.recyclerAdapter = recyclerAdapter;
    }
}
