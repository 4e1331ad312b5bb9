/*
 * Identifies a coin set by country, year and two optional titles. Coin and CoinSet both hold one.
 * equals and hashCode cover all four fields with null-safe checks, so the key works in hash maps.
 */
package de.talrafen.model;

import de.talrafen.util.CoinHelper;

public class CoinSetKey {
    public final Country country;
    public final int year;
    public final String commonTitle;
    public final String specialTitle;

    public CoinSetKey(Country country, int year, String commonTitle, String specialTitle) {
        this.country = country;
        this.year = year;
        this.commonTitle = commonTitle;
        this.specialTitle = specialTitle;
    }

    public String getSerString() {
        // Uses the same order and encoding as fields four to seven of Coin.getSerString. country
        // must be non-null.
        return country.getCountryCode() + ";"
                + String.valueOf(year) + ";"
                + CoinHelper.getSerValue(commonTitle) + ";"
                + CoinHelper.getSerValue(specialTitle);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass check means an instance of a subclass never equals a CoinSetKey, unlike
        // Coin.equals, which uses instanceof.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CoinSetKey that = (CoinSetKey) o;

        if (year != that.year) {
            return false;
        }
        if (country != null ? !country.equals(that.country) : that.country != null) {
            return false;
        }
        if (commonTitle != null ? !commonTitle.equals(that.commonTitle) : that.commonTitle != null) {
            return false;
        }
        return specialTitle != null ? specialTitle.equals(that.specialTitle) : that.specialTitle == null;

    }

    @Override
    public int hashCode() {
        // Uses the standard 31-multiplier combination over the same four fields that equals
        // compares.
        int result = country != null ? country.hashCode() : 0;
        result = 31 * result + year;
        result = 31 * result + (commonTitle != null ? commonTitle.hashCode() : 0);
        result = 31 * result + (specialTitle != null ? specialTitle.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Dereferences country, so a key with a null country throws here.
        return "CoinSetKey{" +
                "country=" + country.getCountryCode() +
                ", year=" + year +
                ", commonTitle='" + commonTitle + '\'' +
                ", specialTitle='" + specialTitle + '\'' +
                '}';
    }
}
