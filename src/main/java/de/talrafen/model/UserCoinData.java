/*
 * Represents one entry of a coin within a collection: a signed count plus an optional added date,
 * value, paid amount, note, condition, index, image file and trade-block flag. The ...Str getters
 * render null as "-". getSerString joins ten ";"-separated fields: count, date, paid, value, note,
 * a fixed "-", index, condition code, image and block flag. combine adds another entry's figures
 * into this one, which is how UserCoinDatas builds its running total.
 */
package de.talrafen.model;

import de.talrafen.util.CoinHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserCoinData {

    /**
     * A shared static SimpleDateFormat, which is not thread-safe, so only one thread at a time may
     * format with it.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy");

    private Country country;
    private int count;
    private Date addedDate;
    private Double value;
    private Double paid;
    private String note;
    private CoinCondition coinCondition;
    private Integer index;
    private File coinImageFile;
    private boolean blockTrading;

    public UserCoinData(Country country, int count) {
        this.country = country;
        this.count = count;
        // New entries are stamped with the current time.
        addedDate = new Date(System.currentTimeMillis());
    }

    public void reset() {
        // Country, index, image file and blockTrading survive a reset; a null addedDate afterwards
        // serializes as "-".
        count = 0;
        addedDate = null;
        paid = null;
        value = null;
        note = null;
        coinCondition = null;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getAddedDate() {
        return addedDate;
    }

    public String getAddedDateStr() {
        if (addedDate == null) {
            return "-";
        }
        return sdf.format(addedDate);
    }

    public void setAddedDate(Date addedDate) {
        this.addedDate = addedDate;
    }

    public Double getValue() {
        return value;
    }

    public String getValueStr() {
        if (value == null) {
            return "-";
        }
        return String.valueOf(value);
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public Double getPaid() {
        return paid;
    }

    public String getPaidStr() {
        if (paid == null) {
            return "-";
        }
        return String.valueOf(paid);
    }

    public void setPaid(Double paid) {
        this.paid = paid;
    }

    public String getNote() {
        return note;
    }

    public String getNoteStr() {
        // A null note and an empty note both render as "-".
        if (note == null || note.isEmpty()) {
            return "-";
        }
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getCoinConditionStrCode() {
        if (coinCondition == null) {
            return "-";
        }
        return coinCondition.getCode();
    }

    public CoinCondition getCoinCondition() {
        return coinCondition;
    }

    public void setCoinCondition(CoinCondition coinCondition) {
        this.coinCondition = coinCondition;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getIndex() {
        return index;
    }

    public String getIndexStr() {
        if (index == null) {
            return "-";
        }
        return String.valueOf(index);
    }

    public File getCoinImageFile() {
        return coinImageFile;
    }

    public void setCoinImageFile(File coinImageFile) {
        this.coinImageFile = coinImageFile;
    }

    public boolean isBlockTrading() {
        return blockTrading;
    }

    public void setBlockTrading(boolean blockTrading) {
        this.blockTrading = blockTrading;
    }

    public String getSerString() {
        String coinImageFilename = coinImageFile == null ? null : coinImageFile.getName();
        return count + ";" + getAddedDateStr() + ";" + getPaidStr() + ";" + getValueStr() + ";"
                + getNoteStr() + ";-;" + getIndexStr() + ";" + getCoinConditionStrCode() + ";"
                + CoinHelper.getSerValue(coinImageFilename) + ";" + getBlockTradingStr();
    }

    private String getBlockTradingStr() {
        return Database.boolToChar(blockTrading);
    }

    public void combine(UserCoinData userCoinData) {
        sumIntern(userCoinData);
    }

    protected void sumIntern(UserCoinData userCoinData) {
        // Counts add with their sign. paid and value are added only when the other entry has them,
        // with an own null treated as 0: null paid plus 2.5 gives 2.5. The condition becomes
        // CoinHelper.getWorstCondition of both, and notes merge only when the other entry has one.
        // Date, index, image and block flag are left unchanged.
        setCount(getCount() + userCoinData.getCount());
        if (userCoinData.getPaid() != null) {
            setPaid((paid == null ? 0 : paid) + userCoinData.getPaid());
        }
        if (userCoinData.getValue() != null) {
            setValue((value == null ? 0 : value) + userCoinData.getValue());
        }
        setCoinCondition(CoinHelper.getWorstCondition(getCoinCondition(), userCoinData.getCoinCondition()));
        if (userCoinData.getNote() != null) {
            setNote(CoinHelper.combineNotes(getNote(), userCoinData.getNote()));
        }
    }

    public Country getCountry() {
        return country;
    }
}
