/*
 * Holds app-wide display settings with defaults: coin photo size, language, three text sizes, an
 * S/M/L image-size code and the residence country. The residence country starts as the world entry
 * from Countries.
 */
package de.talrafen.model;

public class CollectingPreferencesGlobal {
    public static final String SIZE_SMALL = "S";
    public static final String SIZE_MEDIUM = "M";
    public static final String SIZE_LARGE = "L";

    /**
     * Defaults to 300.
     */
    public int prefCoinPhotoSize = 300;

    public String prefLanguage;

    public int prefTextSize1 = 8;
    public int prefTextSize2 = 16;
    public int prefTextSize3 = 15;

    /**
     * Holds one of the SIZE_ codes, starting at SIZE_SMALL.
     */
    public String prefCurrentImageSize = SIZE_SMALL;

    public String prefCountryResidence = Countries.country_WORLD.getCountryCode();
    public boolean prefMyCountryOnly = true;

    public CollectingPreferencesGlobal(String language) {
        this.prefLanguage = language;
    }
}
