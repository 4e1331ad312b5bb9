/*
 * Holds the fixed coin data that Database builds its coin sets from. The static block registers
 * every country's series as soon as the class is first used, before any coin set asks for them.
 * Database then calls the static methods to get images and titles, add the commemorative coins,
 * flag rare coins and mark coins that do not exist. Every image lookup hands back the one shared
 * array of eight denomination images, so a write into it would show in every set.
 */
package de.talrafen.model;

import de.talrafen.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static catalogue of coin images, series and special coins that Database builds the coin sets
 * from. Placeholder images, one per denomination, serve every country and year.
 */
class CoinDatabase {
    /**
     * Eight entries in denomination order, 1 cent up to 2 euro; the same array object is returned
     * by getCoinImages and both special getters.
     */
    private static final int[] COIN_IMAGES = {
            R.drawable.coin_1ct, R.drawable.coin_2ct, R.drawable.coin_5ct, R.drawable.coin_10ct,
            R.drawable.coin_20ct, R.drawable.coin_50ct, R.drawable.coin_1euro, R.drawable.coin_2euro
    };

    static {
        // A coin set takes its series when it is built, so the series are registered first.
        for (Country country : Countries.countries) {
            // Every country except the EU entry gets a first series from its own start year.
            if (country != Countries.country_EU) {
                country.addSeries(country.getStartYear(), null);
            }
        }
        // Further series by year; the trailing ints (3 to 7 for Germany 2007, 6 and 7 for Spain
        // 2015) are handed to addSeries as they stand, and each country's calls run in ascending
        // year order.
        Countries.country_germany.addSeries(2007, null, 3, 4, 5, 6, 7); // new map on the common side
        Countries.country_monaco.addSeries(2006, null);
        Countries.country_vatican.addSeries(2006, null);
        Countries.country_belgium.addSeries(2008, null);
        Countries.country_spain.addSeries(2010, null);
        Countries.country_belgium.addSeries(2014, null);
        Countries.country_netherlands.addSeries(2014, null);
        Countries.country_vatican.addSeries(2014, null);
        Countries.country_spain.addSeries(2015, null, 6, 7);
        Countries.country_vatican.addSeries(2017, null);
        Countries.country_sanmarino.addSeries(2017, null);
    }

    /**
     * Nine entries: the first seven are the ordinary images and the last two are both the
     * common-side 2 euro image; a new array is built on each call, so a caller may change its own.
     */
    static int[] getCommonCoinImageResIds() {
        return new int[]{
                R.drawable.coin_1ct, R.drawable.coin_2ct, R.drawable.coin_5ct, R.drawable.coin_10ct,
                R.drawable.coin_20ct, R.drawable.coin_50ct, R.drawable.coin_1euro,
                R.drawable.euro_muenze_rs_common_2euro, R.drawable.euro_muenze_rs_common_2euro
        };
    }

    /**
     * Only the code equal to Countries.COUNTRY_CODE_DE gets titles, the five letters A, D, F, G
     * and J; any other code, null included, yields an empty list, and each call returns a fresh
     * list a caller may add to.
     */
    static ArrayList<String> getCommonCoinSetTitles(String countryCode) {
        if (Countries.COUNTRY_CODE_DE.equals(countryCode)) {
            return new ArrayList<String>(Arrays.asList("A", "D", "F", "G", "J"));
        }
        return new ArrayList<String>();
    }

    /**
     * The list always has exactly one entry, the shared COIN_IMAGES array.
     */
    static ArrayList<int[]> getCoinImages(Country country, int year, boolean datedSet) {
        ArrayList<int[]> images = new ArrayList<int[]>();
        images.add(COIN_IMAGES);
        return images;
    }

    /**
     * Both special getters return the shared array itself, not a copy.
     */
    static int[] getGreece2002XCoinImages() {
        return COIN_IMAGES;
    }

    static int[] getVatican2005XCoinImages() {
        return COIN_IMAGES;
    }

    /**
     * Each single-country call passes a country code, a title group, a year, the common-side 2
     * euro image, five string resources and false; the joint issues follow through add2EuroCoinEU
     * with a list of countries.
     */
    static void add2EuroCommemorativeCoins(Database db) {
        int image = R.drawable.euro_muenze_rs_common_2euro;
        db.add2EuroCoin("fi", SpecialEuroCoin.COMMON_TITLE_2CC, 2004, image, R.string.cc_fi_2004_x_title, R.string.cc_fi_2004_x_desc, R.string.cc_fi_2004_x_volume, R.string.cc_fi_2004_x_date, R.string.cc_fi_2004_x_short, false);
        db.add2EuroCoin("gr", SpecialEuroCoin.COMMON_TITLE_2CC, 2004, image, R.string.cc_gr_2004_x_title, R.string.cc_gr_2004_x_desc, R.string.cc_gr_2004_x_volume, R.string.cc_gr_2004_x_date, R.string.cc_gr_2004_x_short, false);
        db.add2EuroCoin("it", SpecialEuroCoin.COMMON_TITLE_2CC, 2004, image, R.string.cc_it_2004_x_title, R.string.cc_it_2004_x_desc, R.string.cc_it_2004_x_volume, R.string.cc_it_2004_x_date, R.string.cc_it_2004_x_short, false);
        db.add2EuroCoin("lu", SpecialEuroCoin.COMMON_TITLE_2CC, 2004, image, R.string.cc_lu_2004_x_title, R.string.cc_lu_2004_x_desc, R.string.cc_lu_2004_x_volume, R.string.cc_lu_2004_x_date, R.string.cc_lu_2004_x_short, false);
        db.add2EuroCoin("de", SpecialEuroCoin.COMMON_TITLE_2CC, 2006, image, R.string.cc_de_2006_x_title, R.string.cc_de_2006_x_desc, R.string.cc_de_2006_x_volume, R.string.cc_de_2006_x_date, R.string.cc_de_2006_x_short, false);
        db.add2EuroCoin("de", SpecialEuroCoin.COMMON_TITLE_2CC, 2007, image, R.string.cc_de_2007_x_title, R.string.cc_de_2007_x_desc, R.string.cc_de_2007_x_volume, R.string.cc_de_2007_x_date, R.string.cc_de_2007_x_short, false);
        db.add2EuroCoin("au", SpecialEuroCoin.COMMON_TITLE_2CC, 2016, image, R.string.cc_au_2016_x_title, R.string.cc_au_2016_x_desc, R.string.cc_au_2016_x_volume, R.string.cc_au_2016_x_date, R.string.cc_au_2016_x_short, false);
        db.add2EuroCoin("it", SpecialEuroCoin.COMMON_TITLE_2CC, 2018, image, R.string.cc_it_2018_x_title, R.string.cc_it_2018_x_desc, R.string.cc_it_2018_x_volume, R.string.cc_it_2018_x_date, R.string.cc_it_2018_x_short, false);
        // Italy has two 2018 coins, told apart by COMMON_TITLE_2CC against COMMON_TITLE_2CC_2 and
        // by their _x and _y resources.
        db.add2EuroCoin("it", SpecialEuroCoin.COMMON_TITLE_2CC_2, 2018, image, R.string.cc_it_2018_y_title, R.string.cc_it_2018_y_desc, R.string.cc_it_2018_y_volume, R.string.cc_it_2018_y_date, R.string.cc_it_2018_y_short, false);

        // joint issues; the micro-states took no part
        ArrayList<Country> notTakingPart = new ArrayList<Country>(Arrays.asList(Countries.country_monaco, Countries.country_sanmarino,
                Countries.country_vatican, Countries.country_andorra));
        // All three joint issues are given this one list object.
        db.add2EuroCoinEU(SpecialEuroCoin.COMMON_TITLE_2CC_RV, 2007, image, R.string.cc_eu_2007_rv_title, R.string.cc_eu_2007_rv_desc, R.string.cc_eu_2007_rv_volume, R.string.cc_eu_2007_rv_date, R.string.cc_eu_2007_rv_short, notTakingPart);
        db.add2EuroCoinEU(SpecialEuroCoin.COMMON_TITLE_2CC_EMU, 2009, image, R.string.cc_eu_2009_emu_title, R.string.cc_eu_2009_emu_desc, R.string.cc_eu_2009_emu_volume, R.string.cc_eu_2009_emu_date, R.string.cc_eu_2009_emu_short, notTakingPart);
        db.add2EuroCoinEU(SpecialEuroCoin.COMMON_TITLE_2CC_EUF, 2015, image, R.string.cc_eu_2015_euf_title, R.string.cc_eu_2015_euf_desc, R.string.cc_eu_2015_euf_volume, R.string.cc_eu_2015_euf_date, R.string.cc_eu_2015_euf_short, notTakingPart);
    }

    /**
     * All three calls pass 500 and false before the image; they differ only in id, year and
     * resources.
     */
    static void addOtherEuroCommemorativeCoins(Database db) {
        int image = R.drawable.coin_5euro;
        db.addSpecialEuroCoin("de", SpecialEuroCoin.ID_BLUE_PLANET, 2016, 500, false, image, R.string.sc_de_2016_bp_title, R.string.sc_de_2016_bp_desc, R.string.sc_de_2016_bp_volume, R.string.sc_de_2016_bp_date, R.string.sc_de_2016_bp_short);
        db.addSpecialEuroCoin("de", SpecialEuroCoin.ID_RED_CLIMA, 2017, 500, false, image, R.string.sc_de_2017_rc_title, R.string.sc_de_2017_rc_desc, R.string.sc_de_2017_rc_volume, R.string.sc_de_2017_rc_date, R.string.sc_de_2017_rc_short);
        db.addSpecialEuroCoin("de", SpecialEuroCoin.ID_ORANGE_CLIMA, 2018, 500, false, image, R.string.sc_de_2018_oc_title, R.string.sc_de_2018_oc_desc, R.string.sc_de_2018_oc_volume, R.string.sc_de_2018_oc_date, R.string.sc_de_2018_oc_short);
    }

    static void setRareCoins(Database db) {
        // Finnish 1 and 2 cent coins are struck only for the official coin sets
        for (int year = 2002; year <= 2007; year++) {
            // Inclusive bounds give six years, 2002 to 2007, each marking two coin indices of the
            // set with no series.
            db.setRare(Countries.country_finland, year, null, CoinSet.COIN_IDX_1C, CoinSet.COIN_IDX_2C);
        }
    }

    /**
     * Only one coin is marked: the 1 cent of the Greek 2002 set with no series and the title "X".
     */
    static void setNotExistingCoins(Database db) {
        // no 1 cent among the Greek 2002 coins struck by foreign mints
        Countries.country_greece.setCoinNotExists(new CoinSetKey(Countries.country_greece, 2002, null, "X"), CoinSet.COIN_IDX_1C);
    }
}
