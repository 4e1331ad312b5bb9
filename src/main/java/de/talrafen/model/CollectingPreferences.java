/*
 * Holds per-collection preference flags with their defaults, plus a reference to the shared global
 * preferences.
 */
package de.talrafen.model;

public class CollectingPreferences {
    public boolean prefDontCollectStandardCoins = false;
    public boolean prefCollectYears = true;
    public boolean prefCollectSeries = false;
    public boolean prefCollectGermanMints = true;
    public boolean prefCollectGreece2002ForeignMints = true;
    public boolean prefCollectCommemorativeCoins = true;
    public boolean prefCollectOtherSpecialCoins = true;

    public boolean prefShowOnlyMissingCoins = false;
    public boolean prefShowStatistics = true;
    public boolean prefShowOfficialCoinSetMarker = false;
    public boolean prefHideNotExistingCoins = false;
    /**
     * By default one trading coin is kept.
     */
    public int prefTradingCoinsToKeep = 1;

    public boolean dataIsOnlineCollection = false;

    public CollectingPreferencesGlobal globalPrefs;

    public CollectingPreferences(CollectingPreferencesGlobal globalPrefs) {
        this.globalPrefs = globalPrefs;
    }

    /**
     * True when either commemorative or other special coins are collected.
     */
    public boolean isCollectNonStdCoins() {
        return prefCollectCommemorativeCoins || prefCollectOtherSpecialCoins;
    }

    public boolean isCollectNoYear() {
        // True only when both years and series are switched off; with the defaults it is false.
        return !prefCollectYears && !prefCollectSeries;
    }
}
