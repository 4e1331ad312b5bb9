package de.talrafen.model;

import java.io.File;

/**
 * Coin with extra resource ids for title, volume, date and description. Each id stays 0 until it
 * is set.
 */
public class SpecialEuroCoin extends Coin
{
    public static final String COMMON_TITLE_2CC_RV = "RV";
    public static final String COMMON_TITLE_2CC_EMU = "EMU";
    public static final String COMMON_TITLE_2CC_EP = "EP";
    public static final String COMMON_TITLE_2CC_EUF = "EUF";
    public static final String COMMON_TITLE_2CC = "X";
    public static final String COMMON_TITLE_2CC_2 = "Y";
    public static final String COMMON_TITLE_2CC_3 = "Z";
    public static final String COMMON_TITLE_2CC_4 = "W";
    public static final String COMMON_TITLE_2CC_BG = "BG";

    public static final String ID_BLUE_PLANET = "BP";
    public static final String ID_TURQUOISE_CLIMA = "TC";
    public static final String ID_RED_CLIMA = "RC";
    public static final String ID_VIOLET_CLIMA = "VC";
    public static final String ID_GREEN_CLIMA = "GC";
    public static final String ID_ORANGE_CLIMA = "OC";

    public static final String ID_INSECTS = "IN";

    private int titleResId;
    private int volumeResId;
    private int dateResId;
    private int descResId;

    /**
     * Separate from the is2EuroCC flag passed to Coin. It starts false and changes only through
     * setEuCoin.
     */
    private boolean euCoin=false;

    public SpecialEuroCoin( Country country, int year, int value, boolean is2EuroCC, String commonTitle, String specialTitle, String coinTitle,
            int shortTitleResId, boolean isCustomCoin, File coinImageFile )
    {
        // All arguments go to Coin unchanged; the resource ids are set afterwards through the
        // setters.
        super( country, year, value, is2EuroCC, commonTitle, specialTitle, coinTitle, shortTitleResId, isCustomCoin, coinImageFile );
    }

    /**
     * @param titleResId the titleResId to set
     */
    public void setTitleResId( int titleResId )
    {
        this.titleResId = titleResId;
    }

    /**
     * @param volumeResId the volumeResId to set
     */
    public void setVolumeResId( int volumeResId )
    {
        this.volumeResId = volumeResId;
    }

    /**
     * @param dateResId the dateResId to set
     */
    public void setDateResId( int dateResId )
    {
        this.dateResId = dateResId;
    }

    /**
     * @return the titleResId
     */
    public int getTitleResId()
    {
        return titleResId;
    }

    /**
     * @return the volumeResId
     */
    public int getVolumeResId()
    {
        return volumeResId;
    }

    /**
     * @return the dateResId
     */
    public int getDateResId()
    {
        return dateResId;
    }

    /**
     * @return the descResId
     */
    public int getDescResId()
    {
        return descResId;
    }

    /**
     * @param descResId the descResId to set
     */
    public void setDescResId( int descResId )
    {
        this.descResId = descResId;
    }

    /**
     * Reads only the local flag, so a coin built with is2EuroCC true still reports false until
     * setEuCoin(true).
     */
    @Override
    public boolean isEuCoin() {
        return euCoin;
    }

    public void setEuCoin( boolean euCoin ) {
        this.euCoin = euCoin;
    }

    /**
     * Wraps the text from Coin, so both sets of fields appear.
     */
    @Override
    public String toString()
    {
        return "SpecialEuroCoin{" +
                "titleResId=" + titleResId +
                ", volumeResId=" + volumeResId +
                ", dateResId=" + dateResId +
                ", descResId=" + descResId +
                ", Coin=" + super.toString() +
                '}';
    }

}
