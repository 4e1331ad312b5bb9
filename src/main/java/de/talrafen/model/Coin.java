/*
 * Models one coin as a CoinSetKey (country, year, common and special titles) plus its own title,
 * face value and two flags, the 2-euro-commemorative flag and the custom-coin flag. equals and
 * hashCode use only those parts, so a Coin can serve as a hash-map key, as CoinMap and CoinSearch
 * do. The creator, drawable id, rare and notExists flags and image file can change without
 * changing the coin's identity. getSerString flattens the coin into one semicolon-separated
 * record, and getFullTitle builds a localized display label.
 */
package de.talrafen.model;

import android.content.Context;

import de.talrafen.util.CoinHelper;

import java.io.File;

public class Coin {
    /**
     * Written as the second serialized field when a custom coin is also a 2-euro commemorative
     * coin.
     */
    public static final String IS_2_ECC_STRING = "2ECC";
    /**
     * Written as the first serialized field for custom coins; non-custom coins write "-" there.
     */
    public static final String CUSTOM_COIN_SER_STRING = "*";
    private static final String CURRENCY_EUR = "EUR";

    private User createdBy;
    private CoinSetKey key;
    private String coinTitle;       // ggf. Coin Text for 2 EuroCC or some other coins
    private int value;              // z.B. 50
    private int resId;              // z.B. R.drawable.de_2008_f_50ct
    private int shortTitleResId;    // z.B. R.string.de_2008_f_50ct_title_short
    private boolean is2EuroCC;
    private boolean customCoin = false;

    private boolean rare = false;
    private boolean notExists = false;

    private File coinImageFile;


    /**
     * resId is not set here and stays 0 until setResId is called; createdBy stays null, and rare
     * and notExists start false.
     */
    public Coin(Country country, int year,
                int value, boolean is2EuroCC,
                String commonTitle, String specialTitle, String coinTitle,
                int shortTitleResId, boolean isCustomCoin, File
                        coinImageFile) {
        this.key = new CoinSetKey(country, year, commonTitle, specialTitle);
        this.coinTitle = coinTitle;
        this.value = value;
        this.is2EuroCC = is2EuroCC;
        this.shortTitleResId = shortTitleResId;
        this.customCoin = isCustomCoin;
        this.coinImageFile = coinImageFile;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public CoinSetKey getKey() {
        return key;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public Country getCountry() {
        return key.country;
    }

    public int getYear() {
        return key.year;
    }

    public String getCommonTitle() {
        return key.commonTitle;
    }

    public String getSpecialTitle() {
        return key.specialTitle;
    }

    public String getCoinTitle() {
        return coinTitle;
    }

    public int getValue() {
        return value;
    }

    public boolean getIs2ECC() {
        return is2EuroCC;
    }

    public File getCoinImageFile() {
        return coinImageFile;
    }

    public void setCoinImageFile(File coinImageFile) {
        this.coinImageFile = coinImageFile;
    }

    /**
     * resId, createdBy, rare, notExists and the image file are ignored, so coins differing only in
     * these count as the same map key. Because the check uses instanceof, an instance of a
     * subclass can equal a plain Coin when these five fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Coin)) {
            return false;
        }

        Coin coin = (Coin) o;

        if (value != coin.value) {
            return false;
        }
        if (is2EuroCC != coin.is2EuroCC) {
            return false;
        }
        if (customCoin != coin.customCoin) {
            return false;
        }
        if (key != null ? !key.equals(coin.key) : coin.key != null) {
            return false;
        }
        return coinTitle != null ? coinTitle.equals(coin.coinTitle) : coin.coinTitle == null;

    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, so equal coins always get equal
        // hashes.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (coinTitle != null ? coinTitle.hashCode() : 0);
        result = 31 * result + value;
        result = 31 * result + (is2EuroCC ? 1 : 0);
        result = 31 * result + (customCoin ? 1 : 0);
        return result;
    }

    /**
     * The base class always answers false.
     */
    public boolean isEuCoin() {
        return false;
    }

    public String getSerString() {
        // Ten fields in a fixed order: custom marker, 2ECC marker, currency, country code, year,
        // common title, special title, coin title, value, image file name. A non-custom 50 cent
        // coin from 2008 starts "-;-;EUR;", followed by the country code and then ";2008;". A
        // custom 2-euro commemorative coin starts "*;2ECC;EUR;". The title fields and the file
        // name go through CoinHelper.getSerValue, with null passed when there is no image file.
        // key.country must be non-null.
        return (customCoin ? CUSTOM_COIN_SER_STRING + ";" + (is2EuroCC ? IS_2_ECC_STRING : "-") : "-;-")
                + ";"
                + CURRENCY_EUR + ";"
                + key.country.getCountryCode() + ";"
                + key.year + ";"
                + CoinHelper.getSerValue(key.commonTitle) + ";"
                + CoinHelper.getSerValue(key.specialTitle) + ";"
                + CoinHelper.getSerValue(coinTitle) + ";"
                + value + ";"
                + CoinHelper.getSerValue(coinImageFile == null ? null : coinImageFile.getName());
    }

    public String getFullTitle(Context context) {
        // A year of 0 (CoinSet.NO_YEAR) is left out, which leaves two adjacent spaces between the
        // country name and the value text.
        String str = context.getString(key.country.getNameResId())
                + " " + (getYear() != 0 ? getYear() : "") + " "
                + CoinHelper.getCoinStringByValue(context, getValue());
        // The common title is appended only when present; the special title and coin title never
        // appear in this label.
        if (getCommonTitle() != null) {
            str += " " + getCommonTitle();
        }
        return str;
    }

    public int getShortTitleResId() {
        return shortTitleResId;
    }

    public boolean isRare() {
        return rare;
    }

    public void setRare(boolean rare) {
        this.rare = rare;
    }

    public boolean isNotExists() {
        return notExists;
    }

    public void setNotExists(boolean notExists) {
        this.notExists = notExists;
    }

    public boolean isCustomCoin() {
        return customCoin;
    }

    @Override
    public String toString() {
        return "Coin{" +
                "key=" + key +
                ", coinTitle='" + coinTitle + '\'' +
                ", value=" + value +
                ", resId=" + resId +
                ", shortTitleResId=" + shortTitleResId +
                ", customCoin=" + customCoin +
                ", rare=" + rare +
                ", notExists=" + notExists +
                '}';
    }
}
