/*
 * Callback receiving the chosen coin ordering, by date added or by country.
 */
package de.talrafen.listener;

public interface CoinSortStyleListener {

    void setCoinSortStyle(CoinSortStyle coinSortStyle);

    enum CoinSortStyle {
        COIN_SORT_STYLE_DATE_ADDED, COIN_SORT_STYLE_COUNTRY
    }
}
