/*
 * Lists four coin conditions from best to worst. Each has a short code used in stored text, a full
 * and an abbreviated string resource, and a quality id from 1 to 4, where a lower id means a
 * better coin. parseFromString turns a stored code back into a constant.
 */
package de.talrafen.model;

import de.talrafen.R;

public enum CoinCondition {
    UNCIRCULATED(           "UNC",       R.string.condition_uncirculated,                  R.string.condition_abr_uncirculated,                  1),
    CIRCULATED_QUALITY_HIGH("CIR_HIGH",  R.string.condition_circulated_quality_high,       R.string.condition_abr_circulated_quality_high,       2),
    CIRCULATED_QUALITY_MEDIUM("CIR_MEDIUM", R.string.condition_circulated_quality_medium,    R.string.condition_abr_circulated_quality_medium,    3),
    CIRCULATED_QUALITY_LOW( "CIR_LOW",   R.string.condition_circulated_quality_low,        R.string.condition_abr_circulated_quality_low,        4)
    ;

    private final String code;
    private final int strResId;
    private final int abrStrResId;
    private final int qualityId;

    private CoinCondition(String code, int strResId, int abrStrResId, int qualityId) {
        this.code = code;
        this.strResId = strResId;
        this.abrStrResId = abrStrResId;
        this.qualityId = qualityId;
    }

    /**
     * The match ignores case, so "cir_high" gives CIRCULATED_QUALITY_HIGH. A null or empty string,
     * the "-" placeholder, or any unknown code gives null, which callers must treat as "no
     * condition".
     */
    public static CoinCondition parseFromString(String str) {
        if (str != null && !str.isEmpty() && !str.equals("-")) {
            if (str.equalsIgnoreCase(UNCIRCULATED.code)) {
                return UNCIRCULATED;
            } else if (str.equalsIgnoreCase(CIRCULATED_QUALITY_HIGH.code)) {
                return CIRCULATED_QUALITY_HIGH;
            }  else if (str.equalsIgnoreCase(CIRCULATED_QUALITY_MEDIUM.code)) {
                return CIRCULATED_QUALITY_MEDIUM;
            } else if (str.equalsIgnoreCase(CIRCULATED_QUALITY_LOW.code)) {
                return CIRCULATED_QUALITY_LOW;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public int getStrResId() {
        return strResId;
    }

    public int getAbrStrResId() {
        return abrStrResId;
    }

    /**
     * Ranges from 1 for UNCIRCULATED to 4 for CIRCULATED_QUALITY_LOW.
     */
    public int getQualityId() {
        return qualityId;
    }
}
