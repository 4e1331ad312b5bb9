/*
 * Builds the in-memory catalogue of coin sets for each country and keeps the list of user
 * collections, storing each collection as a line-based text file in the app's private files
 * directory. The three-argument getInstance creates the single instance and runs three steps in
 * order: loadCountries fills the catalogue, loadAllUsers reads every file with a known prefix
 * through readUser, and initUsersAfterLoadAll links multi and trading collections to other
 * collections. That order matters because those links are found by ucid among collections that are
 * already loaded. Each file starts with header lines made of 'X', a key char and a value, followed
 * by coin lines or member names. saveUser(User, BufferedWriter) writes the same layout that
 * readUser parses. One shared coin listener, built with this database, is attached to collections
 * that are read or created.
 */
package de.talrafen.model;

import android.content.Context;
import android.util.Log;

import de.talrafen.R;
import de.talrafen.listener.CoinListener;
import de.talrafen.listener.CustomTwoEuroCoinListener;
import de.talrafen.util.BackupManager;
import de.talrafen.util.CalendarHelper;
import de.talrafen.util.CoinHelper;
import de.talrafen.util.NoteManager;
import de.talrafen.util.UserHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class Database {
    /**
     * Set only by the three-argument getInstance; until then the no-argument getInstance logs an
     * error and returns null.
     */
    private static Database instance = null;
    private Context context;
    private NoteManager noteManager;
    private CollectingPreferencesGlobal globalPrefs;
    /**
     * getUsers hands out this list itself, so callers see, and can change, the live list of
     * collections.
     */
    private ArrayList<User> users = new ArrayList<User>();
    /**
     * Image resource ids of the common coins, read by getCommonImageResId by index.
     */
    private int[] commonImageResIds = null;
    /**
     * A single listener instance, attached to every collection read by readUser or created by
     * createUser; it is built in field initialization, so it gets this object before the
     * constructor body runs.
     */
    private CoinListener coinListener = new CustomTwoEuroCoinListener(this);

    /**
     * Own collections are stored as this prefix, the name and ".txt"; loadUser takes the name from
     * between the prefix and the last ".txt", e.g. "euro_coin_list_Main.txt" gives "Main".
     */
    public static final String MY_FILENAME_PREFIX = "euro_coin_list_";
    public static final String MY_FILENAME_POSTFIX = "txt";
    public static final String MY_FILENAME_DOT_POSTFIX = "." + MY_FILENAME_POSTFIX;
    /**
     * Files with this prefix or the trading prefix are read as collections that are not the user's
     * own.
     */
    public static final String LINKED_FILENAME_PREFIX = "linked_";
    public static final String TRADING_FILENAME_PREFIX = "trading_";
    public static final String TRADING_FILENAME_DELIMITER = "___";

    /**
     * Each header line is X_HEADER_CHAR, one of these key chars and a value; e.g. the years
     * preference set to true is written as "XYY".
     */
    private static final char X_HEADER_TRADING_USER = 'T';
    private static final char X_HEADER_TRADING_CONFIRMED = 'D';
    private static final char X_HEADER_TRADING_CONFIRMED_INVERT = 'I';
    private static final char X_HEADER_TRADING_COINS_TO_KEEP = 'K';
    private static final char X_HEADER_UCID = 'U';
    private static final char X_HEADER_UCID_BASE_COLLECTION = 'B';
    private static final char X_HEADER_UCID_COLLECTION = 'A';
    private static final char X_HEADER_OWNER = 'O';
    private static final char X_HEADER_PUBLIC_NAME = 'P';
    private static final char X_HEADER_MULTI_VIEW = 'M';
    private static final char X_HEADER_COLLECT_YEARS = 'Y';
    private static final char X_HEADER_COLLECT_GERMAN_MINTS = 'G';
    private static final char X_HEADER_COLLECT_GREECE_2002_FOREIGN_MINTS = 'H';
    private static final char X_HEADER_COLLECT_COMMEMORATIVE_COINS = 'C';
    private static final char X_HEADER_COLLECT_SERIES = 'S';
    private static final char X_HEADER_COLLECT_OTHER_COINS = 'Z';
    private static final char X_HEADER_DONT_COLLECT_STD_COINS = 'N';
    /**
     * Any trimmed line starting with this char is read as a header, never as a coin line.
     */
    private static final char X_HEADER_CHAR = 'X';

    public static final int DEFAULT_VERSION_CODE = 94;


    /**
     * Only stores collaborators and fetches the common image ids; the catalogue and collections
     * are filled by getInstance afterwards.
     */
    public Database(Context context, NoteManager noteManager, CollectingPreferencesGlobal globalPrefs) {
        this.noteManager = noteManager;
        this.commonImageResIds = CoinDatabase.getCommonCoinImageResIds();
        this.context = context;
        this.globalPrefs = globalPrefs;
    }

    /**
     * Runs after every file is loaded, so each referenced ucid can be found. Trading collections
     * already linked while their file was read are skipped. The rest are resolved again with
     * showErrors true, so a collection that is still missing now becomes an empty placeholder and
     * a flagged load error.
     */
    private void initUsersAfterLoadAll() {
        for (User user : users) {
            if (user.isMultiUser()) {
                UserHelper.resolveMultiUser(((MultiUser) user));
            } else if (user.isTradingUser()) {
                if (user.asTradingUser().getCompareUser() != null) {
                    continue; //already resolved
                }
                resolveTradingUser(user.asTradingUser(), true);
            }
        }

    }

    public ArrayList<User> getUsers() {
        return users;
    }

    /**
     * A null title matches every executed trading collection; otherwise only those whose
     * contains(title) returns true are returned.
     */
    public ArrayList<User> getExecutedTradingCollections(String coinSetTitle) {
        ArrayList<User> result = new ArrayList<User>();
        for (User user : users) {
            if (user.isTradingUser() && user.asTradingUser().isExecuted()
                    && (coinSetTitle == null || user.asTradingUser().contains(coinSetTitle))) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * Returns a new list, so callers can change it without affecting the users list; the elements
     * are the live trading collections.
     */
    public ArrayList<TradingUser> getTradingCollections() {
        ArrayList<TradingUser> result = new ArrayList<TradingUser>();
        for (User user : users) {
            if (user.isTradingUser()) {
                result.add(user.asTradingUser());
            }
        }
        return result;
    }

    /**
     * For each country this builds a set for every year from max(maxAppYear, startYear) down to
     * startYear, one set per image array. E.g. maxAppYear 2024 and startYear 2002 give the years
     * 2024 down to 2002. If startYear lies after maxAppYear, the loop runs once, at startYear.
     */
    public void loadCountries() {
        Countries.setContext(context);
        ArrayList<String> germanCommonTitles = CoinDatabase.getCommonCoinSetTitles(Countries.country_germany.getCountryCode());
        Countries.country_germany.setCommonCoinSetTitles(germanCommonTitles);
        int year = CalendarHelper.getMaxAppYear();
        for (Country country : Countries.countries) {
            for (int i = Math.max(year, country.getStartYear()); i >= country.getStartYear(); i--) {
                ArrayList<int[]> images = CoinDatabase.getCoinImages(country, i, true);
                for (int[] coinImages : images) {
                    // Countries with common coin set titles get their plain set built as a
                    // mint-group set, plus one extra set per common title that shares the same
                    // images.
                    boolean withCommonCoins = country.getCommonCoinSetTitles().size() > 0;
                    createAndAddCoinSet(country, i, null, null, coinImages, withCommonCoins);
                    if (withCommonCoins) {
                        for (String title : country.getCommonCoinSetTitles()) {
                            createAndAddCoinSet(country, i, title, null, coinImages, false);
                        }
                    }
                }
            }

            //coin set with year 0
            ArrayList<int[]> images = CoinDatabase.getCoinImages(country, country.getStartYear(), false);
            createAndAddCoinSet(country, 0, null, null, images.get(0), false);
        }

        // Two extra sets with the title suffix "X" are added for fixed country and year pairs,
        // using their own image arrays.
        createAndAddCoinSet(Countries.country_greece, 2002, null, "X", CoinDatabase.getGreece2002XCoinImages(), false);
        createAndAddCoinSet(Countries.country_vatican, 2005, null, "X", CoinDatabase.getVatican2005XCoinImages(), false);

        // These calls come back into this object, e.g. through add2EuroCoin, setRare and
        // setNotExists. Those methods look up sets that already exist, so this step must come
        // after every set above is created.
        CoinDatabase.add2EuroCommemorativeCoins(this);
        CoinDatabase.addOtherEuroCommemorativeCoins(this);
        CoinDatabase.setRareCoins(this);
        CoinDatabase.setNotExistingCoins(this);
    }

    /**
     * The key has no suffix, so this reaches only the plain or common-title set of that year,
     * never the "X" sets; each index is marked rare in that one set.
     */
    public void setRare(Country c, int year, String commonTitle, int ... coinIndices) {
        CoinSetKey key = new CoinSetKey(c, year, commonTitle, null);
        for (int coinIndex : coinIndices) {
            c.setCoinRare(key, coinIndex);
        }
    }

    /**
     * Marks indices as missing in the plain set of the year; the overload below does the same for
     * a common-title set, with the title placed before the year.
     */
    public void setNotExists(Country c, int year, int ... coinIndices) {
        CoinSetKey key = new CoinSetKey(c, year, null, null);
        for (int coinIndex : coinIndices) {
            c.setCoinNotExists(key, coinIndex);
        }
    }

    public void setNotExists(Country c, String commonTitle, int year, int ... coinIndices) {
        CoinSetKey key = new CoinSetKey(c, year, commonTitle, null);
        for (int coinIndex : coinIndices) {
            c.setCoinNotExists(key, coinIndex);
        }
    }

    /**
     * Adds a joint-issue 2-euro coin to each country except the EU entry whose start year is at or
     * before the coin's year and that is not in ignoreCountries. E.g. for 2007, a country starting
     * in 2008 is left out. ignoreCountries must not be null, because contains is called on it.
     */
    public void add2EuroCoinEU(String enumName, int year, int uniqueTypeInfoResId,
                             int msgTitleResId, int descrResId, int volumeResId, int dateResId, int enumNameResId,
                             Collection<Country> ignoreCountries) {
        for (Country country : Countries.countries) {
            if (country != Countries.country_EU && country.getStartYear() <= year && !ignoreCountries.contains(country)) {
                add2EuroCoin(country.getCountryCode(), enumName, year, uniqueTypeInfoResId, msgTitleResId, descrResId,
                        volumeResId, dateResId,
                        enumNameResId,
                        true);
            }
        }
    }

    /**
     * A user-made coin is placed like the catalogue coins: into each common-title set, then into
     * the plain set. It always uses the common 2-euro reverse image and zero text resources, and
     * is marked custom so removeCustomEuroCoin accepts it.
     */
    public void addCustomSpecialEuroCoin(String enumName, Country country, int year, int value, boolean is2EuroCC,
                                         File imageFile,
                                         User createdBy) {
        Log.i("eurocoins", "coinimagefile: " + (imageFile != null ? imageFile.getAbsolutePath() : "null"));
        if (country.getCommonCoinSetTitles().size() > 0) {
            for (String title : country.getCommonCoinSetTitles()) {
                createAndAddSpecialEuroCoin(country, year, value, is2EuroCC, title, enumName, R.drawable.euro_muenze_rs_common_2euro, 0, 0, 0, 0, 0, true,
                        imageFile, createdBy);
            }
        }
        createAndAddSpecialEuroCoin(country, year, value, is2EuroCC, null, enumName, R.drawable.euro_muenze_rs_common_2euro, 0, 0, 0, 0, 0, true,
                imageFile, createdBy);
    }

    /**
     * Catalogue coins are left alone. Only the set under the coin's own key is changed, so copies
     * added to other common-title sets remain there. If the coin is not found before
     * COINS_PER_SET, nothing changes.
     */
    public void removeCustomEuroCoin(Coin coinToRemove) {
        if (!coinToRemove.isCustomCoin()) {
            return; //not allowed
        }
        CoinSet coinSet = coinToRemove.getCountry().getCoinSet(coinToRemove.getKey());
        if (coinSet == null) {
            Log.e("Eurocoins", "coinSet for custom Euro not found: " + coinToRemove.getKey().toString() + ". Custom coin will not be deleted.");
            return;
        }
        //special coins occupy the slots 8 to 14
        int i = CoinSet.COINS_PER_SET_STD;
        while (!coinToRemove.equals(coinSet.getCoins()[i])) {
            if (++i == CoinSet.COINS_PER_SET) {
                return;
            }
        }
        // Each slot up to 13 takes the coin of the next slot, then slot 14 is cleared, so the
        // special coins stay packed with no gap. E.g. with coins in 8, 9 and 10, removing 9 moves
        // 10 into 9 and leaves 10 to 14 empty.
        for (; i < 14; i++) {
            coinSet.setCoin(i, coinSet.getCoins()[i + 1]);
        }
        coinSet.setCoin(14, null);
    }

    /**
     * Passes a value of 200 and is2EuroCC true, and passes shortTitleResId on as the enum name
     * resource id.
     */
    public void add2EuroCoin(String countryCode, String coinTitle, int year, int collectorInfoImageResId,
                             int msgTitleResId, int msgDescrResId, int volumeResId, int dateResId, int shortTitleResId, boolean jointIssue) {
        addSpecialEuroCoin(countryCode, coinTitle, year, 200, true,
                collectorInfoImageResId,
                msgTitleResId, msgDescrResId, volumeResId, dateResId, shortTitleResId);
    }

    /**
     * An unknown country code only shows a notification and adds nothing. Otherwise the coin goes
     * into each common-title set first, then into the plain set of the year.
     */
    public void addSpecialEuroCoin(String countryCode, String enumName, int year, int value, boolean is2EuroCC, int typeInfoResId,
                                   int msgTitleResId, int descrResId, int volumeResId, int dateResId, int enumNameResId) {
        Country country = Countries.getCountryByCountryCode(countryCode);
        if (country == null) {
            noteManager.showNotification("Wrong country code: " + countryCode);
            return;
        }
        if (country.getCommonCoinSetTitles().size() > 0) {
            for (String title : country.getCommonCoinSetTitles()) {
                createAndAddSpecialEuroCoin(country, year, value, is2EuroCC, title, enumName, typeInfoResId, msgTitleResId, descrResId,
                        volumeResId, dateResId, enumNameResId, false, null, null);
            }
        }
        createAndAddSpecialEuroCoin(country, year, value, is2EuroCC, null, enumName, typeInfoResId, msgTitleResId, descrResId,
                volumeResId, dateResId, enumNameResId, false, null, null);
    }

    /**
     * Builds the coin without placing it anywhere; the title suffix is always null, and zero
     * resource ids stay zero.
     */
    private SpecialEuroCoin createSpecialEuroCoin(Country country, int year, int value, boolean is2EuroCC, String commonCoinsTitle,
                                                  String enumName, int typeInfoResId, int msgTitleResId, int descrResId,
                                                  int volumeResId, int dateResId, int enumNameResId,
                                                  boolean customCoin, File customCoinImageFile) {
        SpecialEuroCoin coin = new SpecialEuroCoin(country, year, value, is2EuroCC, commonCoinsTitle, null,
                enumName, enumNameResId, customCoin, customCoinImageFile);
        coin.setResId(typeInfoResId);
        coin.setTitleResId(msgTitleResId);
        coin.setVolumeResId(volumeResId);
        coin.setDateResId(dateResId);
        coin.setDescResId(descrResId);
        return coin;
    }

    /**
     * Puts the coin into the first free special slot of the set keyed by country, year and title.
     * If an equal coin is found, the method stops, so repeated calls add no duplicate. If the set
     * is full, the coin is logged and dropped. insertPos marks the first custom coin whose title
     * sorts after the new one, which keeps custom coins in alphabetical order.
     */
    private void createAndAddSpecialEuroCoin(Country country, int year, int value, boolean is2EuroCC, String commonCoinsTitle,
                                             String enumName, int typeInfoResId, int msgTitleResId, int descrResId, int volumeResId,
                                             int dateResId, int enumNameResId, boolean customCoin, File customCoinImageFile, User createdBy) {
        CoinSetKey key = new CoinSetKey(country, year, commonCoinsTitle, null);
        CoinSet coinSet = country.getCoinSet(key);
        if (coinSet == null) {
            Log.e("Eurocoins", "coinSet for 2 Euro not found: " + key.toString());
            return;
        }
        SpecialEuroCoin coin = createSpecialEuroCoin(country, year, value,
                is2EuroCC, commonCoinsTitle, enumName,
                typeInfoResId, msgTitleResId, descrResId,
                volumeResId, dateResId,
                enumNameResId, customCoin, customCoinImageFile);
        coin.setCreatedBy(createdBy);
        //special coins occupy the slots 8 to 14
        int i = CoinSet.COINS_PER_SET_STD, insertPos = -1;
        // The scan stops at the first empty slot, so i ends as the free slot and every slot
        // between COINS_PER_SET_STD and i is occupied.
        while (coinSet.getCoins()[i] != null) {
            if (coinSet.getCoins()[i].equals(coin)) {
                return;
            }
            if (coinSet.getCoins()[i].isCustomCoin() && coinSet.getCoins()[i].getCoinTitle().compareTo(enumName) > 0 && insertPos == -1) {
                insertPos = i; //alphabetical  sorting
            }
            if (++i == CoinSet.COINS_PER_SET) {
                Log.e("Eurocoins", "2 Euro comm. coins for this coin set full. No further coin addable.");
                return;
            }
        }
        if (insertPos != -1) {
            // Moves from the last occupied slot downward, so each coin is copied before its slot
            // is overwritten. E.g. with custom "M" in 9, slot 10 free and "D" being added:
            // insertPos is 9, "M" moves to 10 and "D" goes into 9.
            for (int j = i - 1; j >= insertPos; j--) {
                coinSet.setCoin(j+1, coinSet.getCoins()[j]);
            }
            i = insertPos;
        }
        coinSet.setCoin(i, coin);
        dumpCoin(coin);
    }

    /**
     * A resource id of 0 is logged as "-" instead of being looked up, since getString needs a real
     * resource.
     */
    private void dumpCoin(Coin coin) {
        String longName = "-";
        if (coin.getResId() != 0) {
            longName = context.getString(coin.getResId());
        }
        String shortName = "-";
        if (coin.getShortTitleResId() != 0) {
            shortName = context.getString(coin.getShortTitleResId());
        }
        Log.i("Eurocoins", coin.getSerString() + ";" + longName + ";" + shortName);
    }

    /**
     * Slots below COINS_PER_SET_STD get standard coins, whose value is taken from the slot index.
     * Higher slots get empty special coins that carry only an image. A mint-group set is built
     * from country and year only and ignores the title and suffix.
     */
    private void createAndAddCoinSet(Country country, int year, String commonCoinSetTitle, String commonCoinSetTitleSuffix, int[] coinResIds, boolean createAsMintGroupCoinSet) {
        CoinSet coinSet;
        if (createAsMintGroupCoinSet)
            coinSet = new CoinSetMintGroup(country, year);
        else
            coinSet = new CoinSet(country, year, commonCoinSetTitle, commonCoinSetTitleSuffix);
        for (int i = 0; i < coinResIds.length; i++) {
            Coin coin;
            if (i >= CoinSet.COINS_PER_SET_STD) {
                coin = createSpecialEuroCoin(country, year, 0, false, null, null, 0, 0, 0, 0, 0, 0, false, null);
            } else {
                coin = new Coin(country, year, CoinHelper.getCoinValueById(i), false, commonCoinSetTitle, commonCoinSetTitleSuffix, null, 0, false, null);
            }
            coin.setResId(coinResIds[i]);
            coinSet.setCoin(i, coin);
        }
        country.addCoinSet(coinSet);
    }


    /**
     * An unknown prefix throws before the try, so that exception reaches the caller instead of
     * giving null. Header lines can replace user with a converted multi or trading collection, so
     * the returned object may not be the one passed in. Any exception while reading gives null. A
     * bad coin line does not: the collection is still returned, flagged with a load error.
     */
    public User readUser(User user, File file) {
        Log.i("Eurocoins", "Load user file: " + file.getAbsolutePath());
        // Events are off while the collection is filled, and the finally block turns them on again
        // whether the load succeeds or fails.
        user.setEnableEvents(false);
        boolean loadError = false;
        String userNameFilename = file.getName();
        if (userNameFilename.startsWith(MY_FILENAME_PREFIX) || userNameFilename.startsWith("backup_euro_coin_list_")) {
            user.setMyCollection(true);
        } else if (userNameFilename.startsWith(LINKED_FILENAME_PREFIX) || userNameFilename.startsWith(TRADING_FILENAME_PREFIX)) {
            user.setMyCollection(false);
        } else {
            throw new IllegalArgumentException("Unknown file prefix: " + userNameFilename);
        }
        // The coin map is cleared first, so reading a file into a collection that was used before
        // does not mix old and new coins.
        user.getCoins().clear();

        String ucidCollection = null, ucidBaseCollection = null;
        boolean allCoinsReadCorrectly = true;
        FileInputStream fis = null;
        BufferedReader br = null;
        // These flags record whether the file had the German-mints and Greece-2002 headers; if
        // either is missing, it takes the years preference once the loop ends.
        boolean prefCollectGermanMintsRead = false;
        boolean prefCollectGreece2002ForeignMintsRead = false;
        try {
            fis = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(fis));

            String rawLine;
            while ((rawLine = br.readLine()) != null) {
                // Lines are trimmed, empty lines are skipped, and a lone "X" line is ignored.
                String line = rawLine.trim();
                if (line.isEmpty()) {
                    continue;
                } else if (line.charAt(0) == X_HEADER_CHAR) {
                    if (line.length() < 2) {
                        continue;
                    }
                    // Every key is tested separately, but charAt(1) can match only one. The
                    // multi-view header converts the collection only when its value is 'Y';
                    // saveUser writes this line first, so the conversion happens before any member
                    // lines.
                    if (line.charAt(1) == X_HEADER_MULTI_VIEW && charToBool(line.charAt(2))) {
                        user = UserHelper.convertUserToMultiUser(user);
                    }
                    if (line.charAt(1) == X_HEADER_TRADING_USER) {
                        user = UserHelper.convertUserToTradingUser(user);
                    }
                    // A confirmed header converts the collection to a trading one by itself, so a
                    // trade is still recognised if the 'T' line is missing; the rest of the line
                    // is the status.
                    if (line.charAt(1) == X_HEADER_TRADING_CONFIRMED) {
                        user = UserHelper.convertUserToTradingUser(user);
                        user.asTradingUser().setStatus(line.substring(2));
                    }
                    // This calls asTradingUser, so it depends on an earlier 'T' or 'D' line;
                    // saveUser writes it right after the confirmed line.
                    if (line.charAt(1) == X_HEADER_TRADING_CONFIRMED_INVERT) {
                        user.asTradingUser().setInvertConfirmedDirection(true);
                    }
                    if (line.charAt(1) == X_HEADER_UCID_BASE_COLLECTION) {
                        ucidBaseCollection = line.substring(2);
                    }
                    if (line.charAt(1) == X_HEADER_UCID_COLLECTION) {
                        ucidCollection = line.substring(2);
                    }
                    if (line.charAt(1) == X_HEADER_TRADING_COINS_TO_KEEP) {
                        // A value that is not a number throws NumberFormatException, which the
                        // catch below turns into a failed load and a null result.
                        user.getCollectingPreferences().prefTradingCoinsToKeep = Integer.parseInt(line.substring(2));
                    }

                    if (line.charAt(1) == X_HEADER_OWNER) {
                        user.setOwner(line.substring(2));
                    }
                    if (line.charAt(1) == X_HEADER_PUBLIC_NAME) {
                        user.setPublicName(line.substring(2));
                    }

                    if (line.charAt(1) == X_HEADER_UCID) {
                        user.setUcid(line.substring(2));
                    }

                    if (line.charAt(1) == X_HEADER_COLLECT_YEARS) {
                        user.getCollectingPreferences().prefCollectYears = charToBool(line.charAt(2));
                    }
                    if (line.charAt(1) == X_HEADER_COLLECT_GERMAN_MINTS) {
                        user.getCollectingPreferences().prefCollectGermanMints = charToBool(line.charAt(2));
                        prefCollectGermanMintsRead = true;
                    }
                    if (line.charAt(1) == X_HEADER_COLLECT_GREECE_2002_FOREIGN_MINTS) {
                        user.getCollectingPreferences().prefCollectGreece2002ForeignMints = charToBool(line.charAt(2));
                        prefCollectGreece2002ForeignMintsRead = true;
                    }
                    if (line.charAt(1) == X_HEADER_COLLECT_OTHER_COINS) {
                        user.getCollectingPreferences().prefCollectOtherSpecialCoins = charToBool(line.charAt(2));
                    }
                    if (line.charAt(1) == X_HEADER_DONT_COLLECT_STD_COINS) {
                        user.getCollectingPreferences().prefDontCollectStandardCoins = charToBool(line.charAt(2));
                    }
                    if (line.charAt(1) == X_HEADER_COLLECT_COMMEMORATIVE_COINS) {
                        user.getCollectingPreferences().prefCollectCommemorativeCoins = charToBool(line.charAt(2));
                    }
                    if (line.charAt(1) == X_HEADER_COLLECT_SERIES) {
                        user.getCollectingPreferences().prefCollectSeries = charToBool(line.charAt(2));
                    }
                } else {
                    // A body line in a multi-view file is a member name; otherwise CoinHelper
                    // parses it as a coin and returns an error text, or null on success. Each bad
                    // line is added as a note, but the general parse-error notice is shown only
                    // for the first one.
                    String error;
                    if (user.isMultiUser()) {
                        ((MultiUser) user).addIncludedVisibleUsername(line);
                        error = null;
                    } else {
                        error = CoinHelper.getCoinFromString(this, user, line);
                    }
                    if (error != null) {
                        noteManager.addNotification("Error '" + error + "' in line: " + line);

                        if (allCoinsReadCorrectly) {
                            noteManager.showNotification(R.string.coin_parse_error);
                        }
                        allCoinsReadCorrectly = false;
                    }
                }
            }
            // Defaults for files that lack these two headers, e.g. a file with "XYY" but no 'G'
            // line collects German mints.
            if (!prefCollectGermanMintsRead) {
                user.getCollectingPreferences().prefCollectGermanMints = user.getCollectingPreferences().prefCollectYears;
            }
            if (!prefCollectGreece2002ForeignMintsRead) {
                user.getCollectingPreferences().prefCollectGreece2002ForeignMints = user.getCollectingPreferences().prefCollectYears;
            }

            // The trading collection gets its two ucids and is resolved quietly. If the
            // collections it names are not loaded yet, it stays unlinked and initUsersAfterLoadAll
            // tries again with errors shown.
            if (user.isTradingUser()) {
                TradingUser tradingUser = user.asTradingUser();
                tradingUser.setInitUcidBaseCollection(ucidBaseCollection);
                tradingUser.setInitUcidCollection(ucidCollection);
                resolveTradingUser(tradingUser, false);
            }
            if (!allCoinsReadCorrectly) {
                noteManager.showNotification(R.string.load_file_error, file.getName());
                user.setLoadErrorOccured(true);
            }
            // The listener is attached and the dirty flag is reset only after every line is in, so
            // the loaded state counts as saved.
            user.addCoinListener(coinListener);
            user.setOrigFilename(file.getName());
            user.setDirty(false, null, null);
        } catch (Exception e) {
            loadError = true;
            Log.e("Eurocoins", e.toString());
            e.printStackTrace();
            noteManager.addNotification(e.getLocalizedMessage());
            noteManager.showNotification("Load error occured");
        } finally {
            user.setEnableEvents(true);
            // Both the stream and the reader are closed, and errors while closing are ignored, so
            // a close failure cannot turn a good load into null.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    //ignore
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        if (loadError) {
            return null;
        }

        return user;
    }

    /**
     * Confirmed trades are converted by UserHelper and do not need the referenced collections.
     * Otherwise both collections are looked up by ucid. With showErrors false, a missing one
     * returns early and leaves the compare user unset. With showErrors true, it flags a load
     * error, notifies, and uses an empty collection in its place. That load error then stops
     * saveUser from writing the trade.
     */
    private void resolveTradingUser(TradingUser tradingUser, boolean showErrors) {
        Log.i("eurocoins", "resolve trading user "+tradingUser.getName() + " showErrors="+showErrors);
        if (tradingUser.isConfirmed()) {
            UserHelper.convertToConfirmedTrade(tradingUser);
            Log.i("eurocoins", "converted to confirmed trade");
        } else {
            User baseCollection = getUserByUcid(tradingUser.getInitUcidBaseCollection());
            if (baseCollection == null) {
                if (showErrors) {
                    tradingUser.setLoadErrorOccured(true);
                    NoteManager.getInstance().addNotification(R.string.collection_deleted, "Trading user base collection ID: "+tradingUser.getInitUcidBaseCollection());
                    NoteManager.getInstance().showNotification(R.string.trading_collection_deleted_by_counterparty, tradingUser.getInitUcidBaseCollection());
                    baseCollection = new User(globalPrefs);
                } else {
                    return;
                }
            }
            User collection = getUserByUcid(tradingUser.getInitUcidCollection());
            if (collection == null) {
                if (showErrors) {
                    tradingUser.setLoadErrorOccured(true);
                    NoteManager.getInstance().showNotification(R.string.collection_deleted, "ID: "+tradingUser.getInitUcidCollection());
                    collection = new User(globalPrefs);
                } else {
                    return;
                }

            }
            tradingUser.setCompareUser(new CompareUser(baseCollection, collection));
            tradingUser.setDirty(false, null, null);
        }
    }

    /**
     * Rebuilds the users list from scratch out of every file in the app's files directory that has
     * a known prefix; other names are skipped, including files starting with "backup_". Returns
     * false if any file could not be loaded.
     */
    private boolean loadAllUsers() {
        Log.i("Eurocoins", "loadAllUsers");
        users.clear();
        File dir = context.getFilesDir();
        String[] filenames = context.fileList();
        boolean noLoadErrors = true;
        for (String filename : filenames) {
            Log.i("Eurocoins", "Check filename: " + filename);
            if (!(filename.startsWith(MY_FILENAME_PREFIX) ||
                    filename.startsWith(LINKED_FILENAME_PREFIX) ||
                    filename.startsWith(TRADING_FILENAME_PREFIX))) {
                Log.i("Eurocoins", "Unknown file prefix");
                continue;
            }

            File file = new File(dir, filename);
            // A file that fails to load adds no entry, and the remaining files are still read.
            User user = loadUser(file);
            if (user != null) {
                // A file with the linked prefix whose collection reports itself as the user's own
                // gets its owner set to "unknown".
                if (filename.startsWith(Database.LINKED_FILENAME_PREFIX) && user.isMyCollection()) {
                    noteManager.addNotification("Unknown owner of: " + user.getName());
                    user.setOwner("unknown");
                }
                Log.i("Eurocoins", "Owner: " + user.getName() + " = " + user.getOwner());
                internalAddUser(user);
            } else {
                noLoadErrors = false;
            }
        }
        Log.i("Eurocoins", "loadAllUsers done");
        return noLoadErrors;
    }

    /**
     * Reads the file into a fresh collection and can rename it. If a loaded collection has the
     * same ucid, either the import gets a new ucid (and "_import" after its name if asked), or the
     * existing collection and its file are deleted. The import is added to the list but not saved
     * here.
     */
    public User importUser(File file, String visibleUserName, boolean createNewUcid, boolean appendImportSuffix) {
        User user = new User(globalPrefs);
        user = readUser(user, file);
        if (user == null) {
            return null;
        }
        if (visibleUserName != null) {
            user.setName(visibleUserName);
        }
        User collection = getUserByUcid(user.getUcid());
        if (collection != null) {
            if (createNewUcid) {
                String newUcid = UserHelper.createUcid();
                user.setUcid(newUcid);
                if (appendImportSuffix) {
                    user.setName(user.getName() + "_import");
                }
            } else {
                deleteUser(collection);
            }
        }
        if (user.isTradingUser()) {
            resolveTradingUser(user.asTradingUser(), true);
        }
        internalAddUser(user);
        return user;
    }


    /**
     * seppos is the prefix length, and the name is the text between it and the last ".txt"; e.g.
     * "linked_Club.txt" gives seppos 7 and the name "Club". Trading files keep the name read from
     * the file. If readUser returns null, setName throws, and the catch turns that into a null
     * result.
     */
    private User loadUser(File file) {
        int seppos;
        String filename = file.getName();
        try {
            if (filename.startsWith(Database.MY_FILENAME_PREFIX)) {
                seppos = Database.MY_FILENAME_PREFIX.length();
            } else if (filename.startsWith(Database.LINKED_FILENAME_PREFIX)) {
                seppos = Database.LINKED_FILENAME_PREFIX.length();
            } else if (filename.startsWith(Database.TRADING_FILENAME_PREFIX)) {
                seppos = Database.TRADING_FILENAME_PREFIX.length();
            } else {
                throw new IllegalArgumentException("Unknown file prefix: " + filename);
            }

            User user = new User(globalPrefs);
            user = readUser(user, file);
            if (!file.getName().startsWith(TRADING_FILENAME_PREFIX)) {
                user.setName(filename.substring(seppos, filename.lastIndexOf(Database.MY_FILENAME_DOT_POSTFIX)));
            }
            return user;
        } catch (Exception e) {
            Log.e("Eurocoins", "Internal error: "+file.getName(), e);
            noteManager.addNotification(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * A linear search that calls equals on each stored ucid, so every loaded collection needs a
     * non-null ucid; a null argument matches none.
     */
    public User getUserByUcid(String ucid) {
        for (User user : users) {
            if (user.getUcid().equals(ucid)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Writes only collections that are own, online or trading, that have unsaved changes, that
     * loaded without error, and that are not confirmed trades locked against editing. The messages
     * of failed saves are joined one per line. Returns null when every save succeeded or nothing
     * needed saving.
     */
    public String saveAllUsers() {
        String error = null;
        for (User user : users) {
            if ((user.isMyCollection() || user.getCollectingPreferences().dataIsOnlineCollection || user.isTradingUser()) &&
                    user.isDirtySave() && !user.isLoadErrorOccured() &&
                    (!user.isTradingUser() || !user.asTradingUser().isConfirmed() || user.asTradingUser().isConfirmedButEditable())) {
                String oneError = saveUser(user);
                if (oneError != null) {
                    Log.e("Eurocoins", oneError);
                    if (error == null) {
                        error = "";
                    }
                    error += oneError + "\n";
                }
            }
        }
        return error;
    }

    /**
     * A collection with a load error is never written; this returns null after a notice, so
     * callers get no error text. The file is opened with MODE_PRIVATE, which replaces its old
     * content. An IOException becomes an error text, and other exceptions propagate to the caller.
     */
    public String saveUser(User user) {
        if (user.isLoadErrorOccured()) {
            noteManager.showNotification(R.string.not_saved_load_error, UserHelper.getVisibleName(user));
            return null;
        }
        String nameFilename = UserHelper.getUserFilename(user);
        File dir = context.getFilesDir();
        File file = new File(dir, nameFilename);
        Log.i("Eurocoins", "save user file: " + file.getAbsolutePath());

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(nameFilename, Context.MODE_PRIVATE)));
            saveUser(user, bw);
            // Closing flushes the buffer, so a write error there is reported too, and the dirty
            // flag is reset only once the file is complete.
            bw.close();
            user.resetDirtySave();
            return null;
        } catch (IOException e) {
            return "File " + nameFilename + " write error. " + e.getLocalizedMessage();
        } finally {
            // Closing a closed BufferedWriter has no effect, so this second close matters only
            // when writing failed before the close in the try.
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    /**
     * The order of lines follows what readUser needs. The multi-view line comes first, the
     * inverted-direction line comes after the confirmed line, the owner line appears only for
     * collections that are not the user's own, and the public-name line only when that name is not
     * empty. Coin lines come after all headers.
     */
    public void saveUser(User user, BufferedWriter bw) throws IOException {
        int versionCode = BackupManager.getInstance().getVersionCode();
        // The empty strings force string concatenation; X_HEADER_CHAR + X_HEADER_MULTI_VIEW alone
        // would add the two chars as numbers.
        bw.write(X_HEADER_CHAR + "" + X_HEADER_MULTI_VIEW + "" + boolToChar(user.isMultiUser()) + "\n");
        if (user.isTradingUser()) {
            TradingUser tradingUser = user.asTradingUser();
            bw.write(X_HEADER_CHAR+""+X_HEADER_TRADING_USER+"\n");
            if (user.asTradingUser().isConfirmed()) {
                bw.write(X_HEADER_CHAR+""+X_HEADER_TRADING_CONFIRMED+user.asTradingUser().getStatus()+"\n");
                if (user.asTradingUser().isInvertConfirmedDirection()) {
                    bw.write(X_HEADER_CHAR+""+X_HEADER_TRADING_CONFIRMED_INVERT+"\n");
                }
            }
            bw.write(X_HEADER_CHAR+""+X_HEADER_UCID_BASE_COLLECTION+tradingUser.getInitUcidBaseCollection()+"\n");
            bw.write(X_HEADER_CHAR+""+X_HEADER_UCID_COLLECTION+tradingUser.getInitUcidCollection()+"\n");
        }
        bw.write(X_HEADER_CHAR+""+X_HEADER_UCID+user.getUcid()+"\n");
        if (!user.isMyCollection()) {
            bw.write(X_HEADER_CHAR+""+X_HEADER_OWNER+user.getOwner()+"\n");
        }
        if (!user.getPublicName().isEmpty()) {
            bw.write(X_HEADER_CHAR+""+X_HEADER_PUBLIC_NAME+user.getPublicName()+"\n");
        }
        bw.write(X_HEADER_CHAR+""+X_HEADER_COLLECT_YEARS+ Database.boolToChar(user.getCollectingPreferences().prefCollectYears)+"\n");
        bw.write(X_HEADER_CHAR+""+X_HEADER_COLLECT_GERMAN_MINTS+ Database.boolToChar(user.getCollectingPreferences().prefCollectGermanMints)+"\n");
        bw.write(X_HEADER_CHAR+""+X_HEADER_COLLECT_GREECE_2002_FOREIGN_MINTS + Database.boolToChar(user.getCollectingPreferences().prefCollectGreece2002ForeignMints)+"\n");
        bw.write(X_HEADER_CHAR+""+X_HEADER_COLLECT_OTHER_COINS+ Database.boolToChar(user.getCollectingPreferences().prefCollectOtherSpecialCoins)+"\n");
        bw.write(X_HEADER_CHAR+""+X_HEADER_DONT_COLLECT_STD_COINS+ Database.boolToChar(user.getCollectingPreferences().prefDontCollectStandardCoins)+"\n");
        bw.write(X_HEADER_CHAR+""+X_HEADER_COLLECT_COMMEMORATIVE_COINS+ Database.boolToChar(user.getCollectingPreferences().prefCollectCommemorativeCoins)+"\n");
        bw.write(X_HEADER_CHAR+""+X_HEADER_COLLECT_SERIES+ Database.boolToChar(user.getCollectingPreferences().prefCollectSeries)+"\n");
        bw.write(X_HEADER_CHAR+""+X_HEADER_TRADING_COINS_TO_KEEP+ user.getCollectingPreferences().prefTradingCoinsToKeep +"\n");

        if (user.isMultiUser()) {
            for (User member : ((MultiUser)user).getUsers()) {
                bw.write(UserHelper.getVisibleName(member) + "\n");
            }
        } else {
            for (Map.Entry<Coin, ArrayList<UserCoinData>> entry : user.getCoins().entrySet()) {
                for (UserCoinData ucd : entry.getValue()) {
                    // Each UserCoinData gets its own line: the version code, the coin and the user
                    // data, separated by ';'. So a coin held several times yields several lines
                    // with the same coin part.
                    String coinLine = versionCode + ";" + entry.getKey().getSerString() + ";" + ucd.getSerString() + "\n";
                    bw.write(coinLine);
                    Log.i("Eurocoins saving", coinLine);
                }
            }
        }
    }

    /**
     * null is written as "-", which charToBool reads back as false, like 'N'.
     */
    public static String boolToChar(Boolean bo) {
        if (bo == null) {
            return "-";
        }
        return (bo ?  "Y" : "N");
    }

    /**
     * Only 'Y' gives true; 'N', '-' and any other char give false.
     */
    public static boolean charToBool(char c) {
        return c == 'Y' ? true : false;
    }

    /**
     * The new collection is marked dirty, gets the shared listener, and is added and saved at
     * once, so its file exists right after creation.
     */
    public User createUser(String visibleName) {
        User user = new User(globalPrefs);
        user.setDirty(true, null, null);
        user.addCoinListener(coinListener);

        user.setName(visibleName);
        internalAddUser(user);
        saveUser(user);
        return user;
    }

    /**
     * Added and saved at once; no coin listener is attached here, unlike createUser.
     */
    public MultiUser createMultiUser(String name, ArrayList<User> includedUsers) {
        MultiUser user = new MultiUser(globalPrefs, name, includedUsers);
        internalAddUser(user);
        saveUser(user);
        return user;
    }


    /**
     * After the collection leaves the list and its file is deleted, it is removed as a coin
     * listener from every collection that remains.
     */
    public void deleteUser(User user) {
        users.remove(user);
        deleteUserDatabaseFile(user);
        for (User u : users) {
            u.removeCoinListener(user);
        }
    }

    /**
     * Deletes the file named after the current state first; if that file does not exist, it
     * deletes the file name recorded when the collection was loaded.
     */
    private void deleteUserDatabaseFile(User user) {
        String filename = UserHelper.getUserFilename(user);
        Log.i("Eurocoins", "Delete user file: " + filename + " owner: " + user.getOwner());
        boolean deleted = context.deleteFile(filename);
        if (!deleted) {
            Log.i("Eurocoins", "Filename does not exist");
            Log.i("Eurocoins", "Delete user file: " + user.getOrigFilename());
            context.deleteFile(user.getOrigFilename());
        }
    }

    public void renameUser(User user, String newName) {
        String oldName = user.getName();
        String oldFilename = UserHelper.getUserFilename(user);
        // The old file is deleted only after the collection was written under the new name. If
        // the new name is rejected, or the collection can't be written (a load error or a write
        // error), the old name is restored and the collection keeps its old file.
        user.setName(newName);
        try {
            String error = saveUser(user);
            if (error != null || user.isLoadErrorOccured()) {
                user.setName(oldName);
                if (error != null) {
                    noteManager.showNotification(error);
                }
            } else if (!oldFilename.equals(UserHelper.getUserFilename(user))) {
                context.deleteFile(oldFilename);
            }
        } catch (IllegalArgumentException e) {
            user.setName(oldName);
            saveUser(user);
            noteManager.showNotification(R.string.user_name_contains_invalid_characters);
        }
    }

    /**
     * Empty slots are skipped, so a set with only null slots counts as complete.
     */
    public boolean hasAllCoinsFromCoinSet(User user, CoinSet coinSet) {
        for (Coin coin : coinSet.getCoins()) {
            if (coin != null && !user.hasCoin(coin)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Sorts a filtered copy, so the shared Countries array keeps its order.
     */
    public Country[] getSortedCountries(boolean includeEU, User user) {
        Country[] arr = getCountriesCopy(includeEU, user);
        Arrays.sort(arr, Countries.getCountryComparator());
        return arr;
    }
    /**
     * Keeps the countries the collection collects, and the EU entry only when includeEU is true.
     */
    public Country[] getCountriesCopy(boolean includeEU, User user) {
        ArrayList<Country> list = new ArrayList<Country>(Countries.countries.length);
        for (int i = 0, n = Countries.countries.length; i < n; i++) {
            if ((includeEU || Countries.countries[i] != Countries.country_EU) && UserHelper.collectsCountry(user, Countries.countries[i])) {
                list.add(Countries.countries[i]);
            }
        }
        return list.toArray(new Country[list.size()]);
    }

    public Context getContext() {
        return context;
    }

    /**
     * An index at or past the end logs an error and returns 0 instead of throwing.
     */
    public int getCommonImageResId(int index) {
        if (index >= commonImageResIds.length) {
            Log.e("Eurocoins", "invalid common coin index: " + index);
            return 0;
        }
        return commonImageResIds[index];
    }

    /**
     * Own and linked collections split the list by isMyCollection, so each collection is in
     * exactly one of the two results.
     */
    public ArrayList<User> getMyCollections() {
        ArrayList<User> result = new ArrayList<User>();
        for (User user : users) {
            if (user.isMyCollection()) {
                result.add(user);
            }
        }
        return result;
    }

    public ArrayList<User> getLinkedCollections() {
        ArrayList<User> result = new ArrayList<User>();
        for (User user : users) {
            if (!user.isMyCollection()) {
                result.add(user);
            }
        }
        return result;
    }

    public static Database getInstance() {
        if (instance == null) {
            Log.e("Talrafen", "getInstance() but instance=null");
        }
        return instance;
    }

    /**
     * The first call builds the catalogue, loads every file and links the collections, in that
     * order. Later calls only replace context and noteManager, and they ignore globalPrefs. A null
     * context on a later call throws IllegalArgumentException.
     */
    public static Database getInstance(Context context, NoteManager noteManager, CollectingPreferencesGlobal globalPrefs) {
        if (Database.instance == null) {
            Database.instance = new Database(context, noteManager, globalPrefs);
            Database.instance.loadCountries();
            Database.instance.loadAllUsers();
            Database.instance.initUsersAfterLoadAll();
        } else {
            Database.instance.context = context;
            if (context == null) {
                throw new IllegalArgumentException("oh no");
            }
            Database.instance.noteManager = noteManager;
        }
        return Database.instance;
    }

    /**
     * Returns only plain collections, leaving out multi, compare and trading ones.
     */
    public ArrayList<User> copyRealCollections() {
        ArrayList<User> result = new ArrayList<User>();
        for (User user : users) {
            if (!user.isMultiUser() && !user.isCompareUser() && !user.isTradingUser()) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * Adds and saves; internalAddUser does not check for duplicates, so adding a collection twice
     * lists it twice.
     */
    public void addUser(User user) {
        Log.i("Eurocoins", "user added: " +UserHelper.getVisibleName(user));
        internalAddUser(user);
        saveUser(user);
    }

    private void internalAddUser(User user) {
        users.add(user);
    }
}
