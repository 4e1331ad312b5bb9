/*
 * Plain holder for a year, an optional special title, and the coin indices that belong to the
 * series.
 */
package de.talrafen.model;

import java.util.ArrayList;

public class Series {

    public int year;
    public ArrayList<Integer> coinIdxs;
    public String specialTitle;

    public Series(int year, String specialTitle, ArrayList<Integer> coinIdxs) {
        this.year = year;
        this.specialTitle = specialTitle;
        this.coinIdxs = coinIdxs;
    }

}
