/*
 * Static helpers for a euro coin collection app: they compute per-slot collection statistics,
 * decide which coin slots a view shows, parse and sort coins and user entries, load and cache coin
 * images, manage picture files, and check trade preconditions. The main statistics path runs from
 * calcUserCoinDatas through calcCombineCoinSet into a UserCoinDatas accumulator, with collecting
 * preferences deciding whether each coin set counts. Shared static state covers a slot-to-view-id
 * table filled once in the static block, a Collator used by every lexical comparison, and a coin
 * image cache. That cache is keyed by the last country and size requested and is emptied by
 * cleanUpCoinImageCache. Serialized fields use "-" for null: getSerToken and getSerValue convert
 * between the two forms.
 */
package de.talrafen.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import de.talrafen.R;
import de.talrafen.model.Coin;
import de.talrafen.model.CoinCondition;
import de.talrafen.model.CoinMap;
import de.talrafen.model.CoinSearch;
import de.talrafen.model.CoinSet;
import de.talrafen.model.CoinSetKey;
import de.talrafen.model.CoinSetMintGroup;
import de.talrafen.model.CoinSetViewHolderData;
import de.talrafen.model.CollectedCoin;
import de.talrafen.model.CollectingPreferences;
import de.talrafen.model.CompareUser;
import de.talrafen.model.Countries;
import de.talrafen.model.Country;
import de.talrafen.model.Database;
import de.talrafen.model.MultiUser;
import de.talrafen.model.Series;
import de.talrafen.model.SpecialEuroCoin;
import de.talrafen.model.StatisticCoinData;
import de.talrafen.model.TradingUser;
import de.talrafen.model.UICoinSetViewSetting;
import de.talrafen.model.UIMintGroupSetting;
import de.talrafen.model.UISettings;
import de.talrafen.model.User;
import de.talrafen.model.UserCoinData;
import de.talrafen.model.UserCoinDatas;
import de.talrafen.view.CoinSetView;
import de.talrafen.view.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class CoinHelper {
  /**
   * Maps a coin slot index to the layout id of its column view. It is filled for slots 0 to 12 in
   * the static block and read through getResColViewIdByIndex.
   */
  private static int [] resColViewIdByIndex = new int[CoinSet.COINS_PER_SET];
  /**
   * Country and pixel size that the two drawable caches below were built for. A request for a
   * different country or size rebuilds both caches.
   */
  private static Country cachedCountry;
  private static int cachedWidth;

  /**
   * Drawables keyed by resource id, one map per collected or not-collected state. Both maps are
   * recreated together and set to null by cleanUpCoinImageCache.
   */
  private static HashMap<Integer, Drawable> countryCacheCollected;
  private static HashMap<Integer, Drawable> countryCacheNotCollected;
  /**
   * Shared collator used by compareLexical(String, String). It is set to PRIMARY strength below,
   * so differences in case and accents are usually ignored when titles and names are sorted.
   */
  private static Collator col = Collator.getInstance();

  /**
   * Set keys made of country and year with null common and special titles. They are public for use
   * outside this class.
   */
  public static CoinSetKey auNationalBank15 = new CoinSetKey(Countries.country_austria, 2015, null, null);
  public static CoinSetKey auNationalBank16 = new CoinSetKey(Countries.country_austria, 2016, null, null);
  public static CoinSetKey it18Constitution = new CoinSetKey(Countries.country_italy, 2018, null, null);
  public static final int MAX_COIN_DLG_ITEMS = 30;
  public static final String TITLE_NOTHING = "-";

  /**
   * Returns the column view id for a slot. The index must lie in the range filled by the static
   * block, otherwise the lookup gives 0 or goes out of bounds.
   */
  public static int getResColViewIdByIndex(int idx) {
    return resColViewIdByIndex[idx];
  }

  static {
    // PRIMARY strength must be set before any comparison runs, which is why it sits in the static
    // initializer.
    col.setStrength(Collator.PRIMARY);

    // Slots 0 to 7 are the standard denominations from 1 cent to 2 euro, and slots 8 to 12 are
    // extra 2-euro columns.
    resColViewIdByIndex[0] = R.id.col_1ct;
    resColViewIdByIndex[1] = R.id.col_2ct;
    resColViewIdByIndex[2] = R.id.col_5ct;
    resColViewIdByIndex[3] = R.id.col_10ct;
    resColViewIdByIndex[4] = R.id.col_20ct;
    resColViewIdByIndex[5] = R.id.col_50ct;
    resColViewIdByIndex[6] = R.id.col_1e;
    resColViewIdByIndex[7] = R.id.col_2e;
    resColViewIdByIndex[8] = R.id.col_2ec1;
    resColViewIdByIndex[9] = R.id.col_2ec2;
    resColViewIdByIndex[10] = R.id.col_2ec3;
    resColViewIdByIndex[11] = R.id.col_2ec4;
    resColViewIdByIndex[12] = R.id.col_2ec5;
  }

  /**
   * Builds up to three display strings: a count string (the trading variant when tradingMode is
   * set), the nominal value, and with showTotals also "paid/value". For example, a nominal value
   * of 350 gives "3.50", and paid 4.2 with value 5 gives "4.20/5.00".
   */
  public static ArrayList<String> getCoinStatisticsStrings(StatisticCoinData statisticCoinData, boolean showTotals, boolean tradingMode) {
    ArrayList<String> retList = new ArrayList<>(3);

    retList.add(tradingMode ? statisticCoinData.getCountsStrForTradingUser() : statisticCoinData.getCountsStr());
    // Nominal value is kept in hundredths, so it is divided by 100.0 before formatting. A null
    // paid or value is formatted as 0.00 because no fallback text is passed.
    retList.add(formatDecimal(statisticCoinData.getNominalValue() / 100.0, null));

    if(showTotals) {
      String sum = formatDecimal(statisticCoinData.getCombined().getPaid(), null) + "/";
      sum += formatDecimal(statisticCoinData.getCombined().getValue(), null);
      retList.add(sum);
    }

    return retList;
  }

  /**
   * Returns true as soon as any view's combined data has a positive value or paid amount. Callers
   * can use this to decide whether the paid/value column is worth showing. An empty list gives
   * false.
   */
  public static boolean hasCoinStatisticsFullFormat(ArrayList<CoinSetView> countryViews) {
    for(CoinSetView coinSetView : countryViews) {
      UserCoinData combinedData = coinSetView.statData.getCombined();

      if(combinedData.getValue() != null && combinedData.getValue() > 0 ||
        combinedData.getPaid() != null && combinedData.getPaid() > 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Sums the statistics of views that are either top level or have children of their own. Leaf
   * views nested under a parent are left out of the sum.
   */
  public static StatisticCoinData calcCountryStatistic(ArrayList<CoinSetView> coinOverviewViews) {
    StatisticCoinData countryStatisticData = new StatisticCoinData();

    for(CoinSetView coinSetView : coinOverviewViews) {
      if(coinSetView.hasChildViews() || coinSetView.parentCoinSetView == null) {
        countryStatisticData.sum(coinSetView.statData);
      }
    }
    return countryStatisticData;
  }

  /**
   * Computes the combined user data for coin slot idx of the given set view. It gathers the
   * relevant users and coin sets, then for each pair decides from the current user's collecting
   * preferences whether the coin counts. Each pair is passed to calcCombineCoinSet, and mint
   * groups are also expanded into their member sets. The result can stay empty, for example in the
   * early return below.
   */
  public static UserCoinDatas calcUserCoinDatas(CoinSetView coinSetViewGR,
                                         int idx, User currentUser, Country country, boolean cmdAllCountries, boolean cmdSpecial2EuroCountry)
  {
    CollectingPreferences currentPrefs = currentUser.getCollectingPreferences();
    ArrayList<User> userList;
    // A multi-user collection contributes each member user, while any other user stands alone in a
    // one-element list.
    if(!currentUser.isMultiUser()) {
      userList = new ArrayList<>(1);
      userList.add(currentUser);
    } else {
      userList = ((MultiUser)currentUser).getUsers();
    }

    // Slot data beyond the standard slots, or from a dated set, counts as a 2-euro-style coin. In
    // the single-country EU branch this flag is replaced by the year preference.
    boolean add2EuroCoins = coinSetViewGR.coinSet.getYear() != 0 || idx >= CoinSet.COINS_PER_SET_STD;
    UserCoinDatas userCoinDatas = new UserCoinDatas();

    Country coinSetCountry = coinSetViewGR.coinSet.getCountry();
    ArrayList<CoinSet> coinSets = new ArrayList<>();

    // A year 0 set is the yearless set, which aggregates all years of its country.
    boolean changedToEurView  = coinSetViewGR.coinSet.getYear() == 0;
    boolean standardCoin = idx < CoinSet.COINS_PER_SET_STD;
    boolean collNoYearAndNonStd = currentPrefs.isCollectNoYear() && currentPrefs.isCollectNonStdCoins();

    // EU view: either one country's sets over all years (plus the yearless sets when neither years
    // nor series are collected), or, with cmdAllCountries, the sets of every country for this
    // view's year. For standard slots in the yearless view, the all-countries branch also adds
    // every year.
    if(country == Countries.country_EU) {
      if(!cmdAllCountries) {
        if(!currentPrefs.prefCollectYears && !currentPrefs.prefCollectSeries) {
          coinSets.addAll(coinSetCountry.getCoinSets(0)); // für jahrlos
        }
        add2EuroCoins = currentUser.getCollectingPreferences().prefCollectYears;

        for(int year = coinSetCountry.getStartYear(); year <= CalendarHelper.getMaxAppYear(); year++) {
          coinSets.addAll(coinSetCountry.getCoinSets(year));
        }
      }
      else {
        Country[] countries = Database.getInstance().getCountriesCopy(false,
          currentUser);
        for(Country curCountry : countries) {
          if (changedToEurView && standardCoin) { // jahrlos als yearSet bei der gesamponione
            for(int year = curCountry.getStartYear(); year <= CalendarHelper.getMaxAppYear(); year++) {
              ArrayList<CoinSet> countryCoinSets = curCountry.getCoinSets(year);

              coinSets.addAll(countryCoinSets);
            }
          }
          coinSets.addAll(curCountry.getCoinSets(coinSetViewGR.coinSet.getYear()));
        }
      }
    }
    else {
      // Single-country view: the view's own set, plus every dated set when the view is the
      // yearless one.
      coinSets.add(coinSetViewGR.coinSet);

      if(changedToEurView) { // jahrlos als yearSet bei der gesamponione
        for(int year = coinSetCountry.getStartYear(); year <= CalendarHelper.getMaxAppYear(); year++) {
          coinSets.addAll(coinSetCountry.getCoinSets(year));
        }
      }
      else if(collNoYearAndNonStd && standardCoin) {
        // A dated set's standard slot yields empty data when the user collects both yearless and
        // non-standard coins.
        return userCoinDatas;
      }
    }

    for(User relevantUser : userList) {
      for(CoinSet coinSet : coinSets) {
        // Preferences always come from currentUser, even while iterating the members of a
        // multi-user collection.
        CollectingPreferences coinSetUserPrefs = currentUser.getCollectingPreferences();
        boolean isMintGroup = coinSet instanceof CoinSetMintGroup;
        boolean calcEu = country == Countries.country_EU;
        boolean calcGermany = coinSet.getCountry().equals(Countries.country_germany);
        // Matches Greek 2002 sets whose special title is "X". These are only counted for standard
        // slots when prefCollectGreece2002ForeignMints is set.
        boolean foreignGreece2002Coin = coinSet.getCountry().equals(Countries.country_greece) &&
          coinSet.getYear() == 2002 && "X".equals(coinSet.getSpecialTitle());
        boolean isYearLexicalSet = coinSet.getYear() == 0;
        // True only when the set belongs to a series that lists idx among its coin indexes.
        boolean isSeriesCoinSet = coinSet.isSeries() && coinSet.getSeries().coinIdxs.contains(idx);
        boolean isEuOrGroup = isMintGroup || calcEu;

        boolean dontCollectThisCoin;
        // Standard slot rules, for example with years collected and series not: a dated non-series
        // set counts, and a yearless set also counts here but may be excluded below in the EU or
        // mint-group branch. Non-standard slots start out counted.
        if(standardCoin) {
          dontCollectThisCoin = !isSeriesCoinSet && coinSetUserPrefs.prefCollectSeries;

          if(!isYearLexicalSet && !coinSetUserPrefs.prefCollectYears && (!isSeriesCoinSet || !coinSetUserPrefs.prefCollectSeries))
            dontCollectThisCoin = true;

          if(foreignGreece2002Coin && !coinSetUserPrefs.prefCollectGreece2002ForeignMints)
            dontCollectThisCoin = true;

        }
        else {
          dontCollectThisCoin = false;
        }

        // Series coins skip all of the following exclusions.
        if(!isSeriesCoinSet)
          {
            if(isEuOrGroup) {
              // In the EU or mint-group case, German sets are excluded when German mints are
              // collected.
              if(calcGermany && coinSetUserPrefs.prefCollectGermanMints)
                dontCollectThisCoin = true; // only yearcoins are relevant for germany for EU coins

              if(standardCoin && isYearLexicalSet && coinSetUserPrefs.prefCollectYears)
                dontCollectThisCoin = true;
            }

            // Without 2-euro counting, only the yearless set may count.
            if(!add2EuroCoins && !isYearLexicalSet)
              dontCollectThisCoin = true;

            if(standardCoin && !isYearLexicalSet) {
              if(!coinSetUserPrefs.prefCollectYears) {
                if(calcEu)
                  dontCollectThisCoin = true; // vorerst nur gemünzte Euros für EU vorsehen
              }
            }
          }

        // Every set is combined even when it does not count, passing the inverted flag.
        // UserCoinDatas.combine therefore sees both counted and uncounted coins.
        calcCombineCoinSet(relevantUser, country, idx, coinSet, userCoinDatas, !dontCollectThisCoin);

        // A mint group's member sets are combined separately with their own flag. It is set only
        // when the group itself was excluded while 2-euro counting is on, and it is cleared again
        // for Germany unless German mints or years are collected.
        if(isMintGroup) {
          boolean prefOverwrite = false;
          if(dontCollectThisCoin && add2EuroCoins)
            prefOverwrite = true;
          if(calcGermany && !coinSetUserPrefs.prefCollectGermanMints && !coinSetUserPrefs.prefCollectYears)
            prefOverwrite = false;  // German mints only count with the mint or year preference

          ArrayList<CoinSet> coinSetsGroup = ((CoinSetMintGroup) coinSet).getCoinSets();

          for(CoinSet coinSetMG : coinSetsGroup) {
            calcCombineCoinSet(relevantUser, country, idx, coinSetMG, userCoinDatas, prefOverwrite);
          }
        }
      }
    }
    return userCoinDatas;
  }

  /**
   * Collects the coin at idx, plus, for the EU view's slot 8, every non-null coin in slots 9 to
   * 14. Each is combined into userCoinDatas under the set's country with the given collect flag.
   * Null slots are skipped.
   */
  private static void calcCombineCoinSet(User relevantUser, Country country, int idx, CoinSet coinSet,
                                        UserCoinDatas userCoinDatas, boolean collectThisCoin)
  {
    ArrayList<Coin> coins = new ArrayList<>(3);
    if(coinSet.getCoins()[idx] != null)
      coins.add(coinSet.getCoins()[idx]);

    if(country == Countries.country_EU && idx == 8) {
      for(int i = 9; i < 15; i++) {
        Coin specialCoin = coinSet.getCoins()[i];
        if(specialCoin != null)
          coins.add(specialCoin);
      }
    }

    for(Coin coin : coins) {
      userCoinDatas.combine(relevantUser, coinSet.getCountry(), coin,
        collectThisCoin);
    }
  }

  /**
   * A null coin is never relevant. When standard coins are collected every coin is relevant,
   * otherwise only slots from COINS_PER_SET_STD upward are.
   */
  public static boolean isCoinRelevant(Coin bc, CollectingPreferences currentPrefs, int idx) {
    if(bc == null)
      return false;
    if(!currentPrefs.prefDontCollectStandardCoins)
      return true;

    return idx >= CoinSet.COINS_PER_SET_STD;
  }

  public static TextView createTextView(Context context, String content, int textSize) {
    TextView textView = new TextView(context);

    textView.setText(content);
    textView.setTextSize(textSize);

    return textView;
  }

  /**
   * Two fixed decimals with at least one integer digit, so 0.5 becomes "0.50" before the separator
   * is normalised.
   */
  private static DecimalFormat decimalFormat = new DecimalFormat("0.00");

  /**
   * Returns ifNull for a null value when ifNull is given, otherwise formats the value, or 0.0 for
   * null. The locale's decimal separator and any comma are replaced by '.', so 12.5 in a comma
   * locale gives "12.50" rather than "12,50".
   */
  public static String formatDecimal(Double value, String ifNull) {
    if(value == null && ifNull != null)
      return ifNull;

    return decimalFormat.format(value != null ? value : 0.0).
      replace(new DecimalFormatSymbols().getDecimalSeparator(),'.').
      replace(',','.');
  }

  /**
   * Inverse of formatDecimal: an empty string gives null, and the locale separator and commas are
   * turned into '.' before parsing, so "3,5" gives 3.5. The argument must be non-null because
   * length() is called on it. Text that is not a number throws NumberFormatException.
   */
  public static Double convertToDouble(String choosenText) {
    if(choosenText.length() == 0)
      return null;

    return Double.parseDouble(choosenText.replace(new DecimalFormatSymbols().getDecimalSeparator(),'.').replace(',','.'));
  }

  /**
   * Visibility of a column by slot index. Slots 8 and above are hidden unless commemorative or
   * other special coins are collected. When standard coins are not collected only slot 8 shows;
   * otherwise slots 0 to 8 show. For example, with commemorative coins collected and standard
   * coins collected, slot 7 is visible and slot 9 is gone.
   */
  public static int getCoinStdVisibilty(Country country, CollectingPreferences prefs, int coinViewId) {
    boolean overwriteStd = prefs.prefCollectCommemorativeCoins || prefs.prefCollectOtherSpecialCoins;

    if(!overwriteStd && coinViewId >= 8)
      return View.GONE;
    else if(country == Countries.country_EU) {
      if(prefs.prefDontCollectStandardCoins) {
        if(coinViewId != 8)
          return View.GONE;
      }
      else {
        if(coinViewId > 8)
          return View.GONE;
      }
    }
    else {
      if (prefs.prefDontCollectStandardCoins && coinViewId != 8) {
        return View.GONE;
      }

      if (!prefs.prefDontCollectStandardCoins && coinViewId > 8)
        return View.GONE;
    }

    return View.VISIBLE;
  }

  /**
   * Returns whichever condition has the larger quality id, with null treated as id 0. On a tie
   * cond1 is returned, so two nulls give null and a null paired with any id above 0 gives the
   * other one.
   */
  public static CoinCondition getWorstCondition(CoinCondition cond1, CoinCondition cond2) {

    int cond1Int = cond1 == null ? 0 : cond1.getQualityId();
    int cond2Int = cond2 == null ? 0 : cond2.getQualityId();

    return cond1Int < cond2Int ? cond2 : cond1;
  }

  /**
   * Returns the non-null argument when only one is set. Otherwise it returns the one that sorts
   * first ignoring case, so "b" and "a" give "a", and equal strings give cond2.
   */
  public static String getWorstCondition(String cond1, String cond2) {
    if(cond1 == null && cond2 == null)
      return null;
    if(cond1 == null)
      return cond2;
    if(cond2 == null)
      return cond1;

    return cond1.compareToIgnoreCase(cond2) >= 0 ? cond2 : cond1;
  }

  /**
   * Joins two notes with ", " and passes a single non-null note through unchanged. Two nulls give
   * null.
   */
  public static String combineNotes(String note1, String note2) {
    if(note1 == null && note2 == null)
      return null;
    if(note1 == null)
      return note2;
    if(note2 == null)
      return note1;

    return note1 + ", " + note2;
  }

  // returns error string if error occured
  public static String getCoinFromString(Database database, User user, String line) {
    try {
      CoinParser coinParser = new CoinParser(line, user);

      Coin coin = coinParser.parseCoin();

      if(coin == null) {
        return "error";
      }

      StringTokenizer st = coinParser.getStringTokenizer();
      int collectionVersionCode = coinParser.getVersionCode();

      String countStr = st.nextToken();
      // Only the sign and size of the count matter below.
      int count = -1;
      try {
        count = Integer.parseInt(countStr);
      } catch(NumberFormatException nfe) {
        NoteManager.getInstance().addNotification("Invalid coin count: " + countStr + "; coin:" + line);
        return "error";
      }

      String dateStr = st.nextToken();
      Date date = null;
      // Version code 80 and later store dates in UserCoinData.sdf, and older ones in the locale's
      // default date format. Both failures fall back to sdf2. If that fails too, the current time
      // is used and a notification is posted instead of rejecting the line.
      if(!dateStr.equals("-")) {
        try {
          date = collectionVersionCode >= 80 ?
            UserCoinData.sdf.parse(dateStr) : SimpleDateFormat.getDateInstance().parse(dateStr);
        } catch (ParseException e) {
          try {
            date = UserCoinData.sdf2.parse(dateStr);
          } catch (ParseException e2) {
            date = new Date(System.currentTimeMillis());
            NoteManager.getInstance().addNotification("Date parse error: " + dateStr + e2.getMessage());
          }
        }
      }

      String paidStr = st.nextToken();
      Double paid = null;
      if(!paidStr.equals("-")) {
        try {
          paid = Double.parseDouble(paidStr);
        } catch (NumberFormatException nfe) {
          NoteManager.getInstance().addNotification("Invalid coin paid: " + paidStr + "; coin:" + line);
          return "error";
        }
      }

      String userCoinValueStr = st.nextToken();
      Double userCoinValue = null;
      if(!userCoinValueStr.equals("-")) {
        try {
          userCoinValue = Double.parseDouble(userCoinValueStr);
        } catch (NumberFormatException nfe) {
          NoteManager.getInstance().addNotification("Invalid coin userCoinValue: " + userCoinValueStr + "; coin:" + line);
          return "error";
        }
      }

      String note = getSerToken(st);
      String autoNote = getSerToken(st);
      // The index token is only present from version code 87. A non-numeric index throws and is
      // caught by the outer handler.
      Integer index = collectionVersionCode >= 87 ? Integer.valueOf(getSerToken(st)) : null;
      CoinCondition coinCondition = null;
      File coinImageFile = null;
      boolean blockTrading = false;

      // From version code 95 the line also carries condition, image file name and a trade block
      // flag. The image file is resolved inside the private pictures directory, and the flag is
      // read from the first character of its token.
      if(collectionVersionCode >= 95) {
        String coinConditionStr = getSerToken(st);
        coinCondition = CoinCondition.parseFromString(coinConditionStr);
        String coinImageFileStr = getSerToken(st);

        if(coinImageFileStr != null) {
          coinImageFile = new File(CoinHelper.getPrivatePicturesDirectory(database.getContext()), coinImageFileStr);
        }

        String blockTradingStr = getSerToken(st);
        blockTrading = Database.charToBool(blockTradingStr.charAt(0));
      }

      // The sign of the count becomes the factor stored in each entry, and the absolute value
      // becomes the number of entries. For example, "-2" yields two entries with factor -1, and
      // "0" yields none.
      int factor = count == 0 ? 0 : (count < 0 ? -1 : 1);
      count = Math.abs(count);

      for(int i = 0; i < count; i++) {
        UserCoinData userCoinData = new UserCoinData(coin.getCountry(), factor);
        userCoinData.setPaid(paid);
        userCoinData.setValue(userCoinValue);
        userCoinData.setCoinCondition(coinCondition);
        // On the first pass the auto note is prefixed to the note, giving "auto note". After that
        // both are cleared, so later entries get a null note.
        if(autoNote != null) {
          note = autoNote + (note != null ? " " + note : "");
        }
        userCoinData.setNote(note);
        userCoinData.setAddedDate(date);
        userCoinData.setIndex(index);
        userCoinData.setCoinImageFile(coinImageFile);
        userCoinData.setBlockTrading(blockTrading);

        // only the first coin keeps paid, value and notes
        paid = null;
        userCoinValue = null;
        note = null;
        autoNote = null;

        user.addCoin(coin, userCoinData);
      }
    } catch(Exception e) {
      e.printStackTrace();
      NoteManager.getInstance().addNotification("wrong line format; coin:" + line + "; " + e.getLocalizedMessage());
      return "error";
    }

    return null;
  }

  /**
   * Reads the next token and maps "-" to null, the counterpart of getSerValue. It throws
   * NoSuchElementException when no token is left.
   */
  public static String getSerToken(StringTokenizer st) {
    String str = st.nextToken();
    return str.equals("-") ? null : str;
  }

  /**
   * Maps a face value in hundredths (1, 2, 5, ..., 200, 500) to its localized name. Any other
   * value gives an empty string.
   */
  public static String getCoinStringByValue(Context context, int value) {
    if(value == 1)
      return context.getString(R.string.coin_1cent);
    else if(value == 2)
      return context.getString(R.string.coin_2cent);
    else if(value == 5)
      return context.getString(R.string.coin_5cent);
    else if(value == 10)
      return context.getString(R.string.coin_10cent);
    else if(value == 20)
      return context.getString(R.string.coin_20cent);
    else if(value == 50)
      return context.getString(R.string.coin_50cent);
    else if(value == 100)
      return context.getString(R.string.coin_1euro);
    else if(value == 200)
      return context.getString(R.string.coin_2euro);
    else if(value == 500)
      return context.getString(R.string.coin_5euro);

    return "";
  }

  /**
   * A yearless key shows the country's name. Any other key shows an apostrophe, the two-digit year
   * and the titles that are set, so 2005 with common title "A" gives "'05 A".
   */
  public static String createTitle(Context context, CoinSetKey key) {
    if(key.year == 0)
      return context.getString(key.country.getNameResId());

    String txt = "'" + createTitleYear(key.year);

    if(key.commonTitle != null)
      txt += " " + key.commonTitle;
    if(key.specialTitle != null)
      txt += " " + key.specialTitle;

    return txt;
  }

  /**
   * Keeps the last two digits of the year and pads them to two characters: 2007 gives "07" and
   * 2019 gives "19".
   */
  public static String createTitleYear(int year) {
    String txt = String.valueOf(year % 100);
    if(txt.length() == 1) {
      txt = "0" + txt;
    }

    return txt;
  }

  /**
   * Builds "collected/possible" and appends "/|notExists|" unless the collected count equals
   * notExistsCount and showPossCount is false. For example, (3, 5, 3, false) gives "3/5" and (3,
   * 5, 4, false) gives "3/5/4".
   */
  public static String getStatCountString(int collCount, int possCount, int notExistsCount, boolean showPossCount) {
    return collCount
      + "/" + possCount + (collCount == notExistsCount && !showPossCount ? "" : ("/" + Math.abs(notExistsCount)));
  }

  /**
   * Parses newline-separated "key=value" lines. The keys mintGroups and uiCoinSets hold
   * tab-separated entries with ';'-separated fields: country code, year, common title, special
   * title (either may be "-"), then the opened flag or the background flag and colour. Other keys
   * are ignored. A null or empty input gives empty settings, and any parse exception is logged and
   * returns null.
   */
  public static UISettings getUISettingsFromString(String uiSettingsStr) {
    try
    {
      UISettings uiSettings = new UISettings();

      if (uiSettingsStr != null && !uiSettingsStr.isEmpty()) {
        StringTokenizer st = new StringTokenizer(uiSettingsStr, "\n");

        while (st.hasMoreElements()) {
          String line = st.nextToken();
          StringTokenizer st2 = new StringTokenizer(line, "=");

          String token = st2.nextToken();
          String value = st2.nextToken();

          if (token.equals("mintGroups")) {
            StringTokenizer st3 = new StringTokenizer(value, "\t");

            while (st3.hasMoreElements()) {
              String mintGroupStr = st3.nextToken();
              StringTokenizer st4 = new StringTokenizer(mintGroupStr, ";");

              Country country = Countries.getCountryByCountryCode(st4.nextToken());
              int year = Integer.parseInt(st4.nextToken());
              String commonTitle = getSerToken(st4);
              String specialTitle = getSerToken(st4);

              CoinSetKey key = new CoinSetKey(country, year, commonTitle, specialTitle);

              UIMintGroupSetting mgs = new UIMintGroupSetting();
              mgs.opened = Boolean.parseBoolean(st4.nextToken());

              uiSettings.mintGroups.put(key, mgs);
            }
          }

          if (token.equals("uiCoinSets")) {
            StringTokenizer st3 = new StringTokenizer(value, "\t");

            while (st3.hasMoreElements()) {
              String uiCoinSetStr = st3.nextToken();
              StringTokenizer st4 = new StringTokenizer(uiCoinSetStr, ";");

              Country country = Countries.getCountryByCountryCode(st4.nextToken());
              int year = Integer.parseInt(st4.nextToken());
              String commonTitle = getSerToken(st4);
              String specialTitle = getSerToken(st4);

              CoinSetKey key = new CoinSetKey(country, year, commonTitle, specialTitle);

              UICoinSetViewSetting vs = new UICoinSetViewSetting();
              vs.useBackgroundColor = Boolean.parseBoolean(st4.nextToken());
              vs.backgroundColor = Integer.parseInt(st4.nextToken());

              uiSettings.uiCoinSets.put(key, vs);
            }
          }
        }
      }
      return uiSettings;
    }
    catch(Exception ex)
    {
      Log.e("Euro coins", "UI setting load error: " + ex.getLocalizedMessage(), ex);
    }

    return null;
  }

  /**
   * Orders years from newest to oldest by swapping the arguments, so 2020 sorts before 2019.
   */
  private static final Comparator<Integer> yearComparator = new Comparator<Integer>() {
    @Override
    public int compare(Integer lhs, Integer rhs) {
      return rhs.compareTo(lhs);
    }
  };

  // country
  // decreasing year
  // common title
  // special title
  // increasing value
  private static final Comparator<Coin> coinComparator = new Comparator<Coin>() {
    @Override
    public int compare(Coin c1, Coin c2) {
      // Countries use the order given by Countries' comparator.
      int comp = Countries.getCountryComparator().compare(c1.getCountry(), c2.getCountry());
      if(comp != 0)
        return comp;

      comp = yearComparator.compare(c1.getYear(), c2.getYear());
      if(comp != 0)
        return comp;

      // Common titles are compared only when the first coin's country defines common set titles
      // and both coins have one. Otherwise the comparison moves on to special titles.
      if(!c1.getCountry().getCommonCoinSetTitles().isEmpty() && c1.getCommonTitle() != null &&
        c2.getCommonTitle() != null) {
        comp = c1.getCommonTitle().compareTo(c2.getCommonTitle());
        if(comp != 0)
          return comp;
      }

      // When just one of the two has a special title, the other one sorts first.
      if((c1.getSpecialTitle() == null) != (c2.getSpecialTitle() == null))
      {
        return c1.getSpecialTitle() == null ? -1 : 1; // no special titled coins first
      }

      if(c1.getSpecialTitle() != null && c2.getSpecialTitle() != null) {
        comp = c1.getSpecialTitle().compareTo(c2.getSpecialTitle());
        if (comp != 0)
          return comp;
      }

      // custom coins last
      if(c1.isCustomCoin() != c2.isCustomCoin()) {
        return c1.isCustomCoin() ? 1 : -1;
      }

      // Value difference orders by increasing face value, and resource id then separates coins of
      // equal value.
      comp = c1.getValue() - c2.getValue();
      if(comp != 0)
        return comp;

      comp = c1.getResId() - c2.getResId();
      if(comp != 0)
        return comp;

      comp = 0;
      // The image file is compared last, and only when the first coin has one. Otherwise coins
      // that are equal up to here compare as 0.
      if(c1.getCoinImageFile() != null)
        comp = c1.getCoinImageFile().compareTo(c2.getCoinImageFile());
      if(comp != 0)
        return comp;

      return 0;
    }
  };

  /**
   * Orders collected coins purely by their coins, using coinComparator.
   */
  private static final Comparator<CollectedCoin> collectedCoinComparator = new Comparator<CollectedCoin>() {
    @Override
    public int compare(CollectedCoin cc1, CollectedCoin cc2) {
      return coinComparator.compare(cc1.getCoin(), cc2.getCoin());
    }
  };

  /**
   * Display order for lists. EU coins come first, then country by Countries.compareLexical, then
   * newest year, then highest value, then common title and coin title in reverse collator order,
   * and finally the localized short title in forward order. A short title id of 0 counts as an
   * empty string.
   */
  public static int compareLexical(Context context, Coin c1, Coin c2) {
    if(c1.isEuCoin() != c2.isEuCoin())
      return c1.isEuCoin() ? -1 : 1; // eu at first

    int comp;

    comp = Countries.compareLexical(c1.getCountry(), c2.getCountry());
    if(comp != 0)
      return comp;

    comp = c2.getYear() - c1.getYear();  // decreasing year
    if(comp != 0)
      return comp;

    comp = c2.getValue() - c1.getValue();  // decreasing value
    if(comp != 0)
      return comp;

    comp = compareLexical(c2.getCommonTitle(), c1.getCommonTitle());
    if(comp != 0)
      return comp;

    comp = compareLexical(c2.getCoinTitle(), c1.getCoinTitle());
    if(comp != 0)
      return comp;

    comp = compareLexical(c1.getShortTitleResId() != 0 ? context.getString(c1.getShortTitleResId()) : "",
      c2.getShortTitleResId() != 0 ? context.getString(c2.getShortTitleResId()) : "");
    if(comp != 0)
      return comp;

    return 0;
  }

  /**
   * Null strings compare as empty, so null and "" are equal and both sort before any other text
   * under the PRIMARY collator.
   */
  public static int compareLexical(String str1, String str2) {
    if(str1 == null)
      str1 = "";

    if(str2 == null)
      str2  = "";

    return col.compare(str1 , str2);
  }

  /**
   * Two nulls are equal and a null first argument never equals anything else. A null second
   * argument is treated as "", so ("", null) gives true while (null, "") gives false.
   */
  public static boolean stringEquals(String str1, String str2) {
    if(str1 == null && str2 == null)
      return true;

    if(str1 == null)
      return false;

    if(str2 == null)
      str2 = "";

    return str1.equals(str2);
  }

  public static Comparator<Integer> getYearComparator() {
    return yearComparator;
  }

  public static Comparator<Coin> getCoinComparator() { return coinComparator; };

  public static Comparator<CollectedCoin> getCollectedCoinComparator() { return collectedCoinComparator; };

  /**
   * Copies the varargs into a new, modifiable list in argument order.
   */
  public static<T> ArrayList<T> toArrayList(T ... values) {
    ArrayList<T> tl = new ArrayList<>();

    for(int i = 0; i < values.length; i++)
      tl.add(values[i]);

    return tl;
  }

  /**
   * Search runs in two passes. First, special coins whose title, description or custom title
   * contains the text ignoring case are added once with every user's entries for them and once
   * with no user. Second, every user's entries whose note contains the text, case-sensitively, are
   * added.
   */
  public static CoinSearch searchCoin(String searchStr, User user) {
    CoinSearch coinSearch = new CoinSearch();
    Database database = Database.getInstance();
    Country[] countries = database.getSortedCountries(false, user);

    for(Country country : countries) {
      for(int year = country.getStartYear(); year <= CalendarHelper.getMaxAppYear(); year++) {
        ArrayList<CoinSet> yearSets = country.getCoinSets(year);

        for(CoinSet coinSet : yearSets) {
          // Special slots are filled from COINS_PER_SET_STD upward without gaps, so the first null
          // ends the set.
          for(int coinIdx = CoinSet.COINS_PER_SET_STD; coinIdx < CoinSet.COINS_PER_SET; coinIdx++) {
            Coin coin = coinSet.getCoins()[coinIdx];
            if(coin == null) {
              break; // end of coins set
            }

            if(coin instanceof SpecialEuroCoin) {
              if(coinContainsText((SpecialEuroCoin)coin, searchStr)) {
                Log.i("Eurocoins", "found");
                for (User collection : database.getUsers()) {
                  boolean added = false;

                  // For a mint group, entries are taken from the coin at the same slot of each
                  // member set. The group's own coin is used only when no member produced an entry
                  // for this user.
                  if(coinSet.isMintGroup()) {
                    ArrayList<CoinSet> groupSets = coinSet.asMintGroup().getCoinSets();
                    for(CoinSet mgSet : groupSets) {
                      Coin mgCoin = mgSet.getCoins()[coinIdx];
                      ArrayList<UserCoinData> userCoinDataList = collection.getOrCreateUserCoinDatas(mgCoin);
                      for(UserCoinData userCoinData : userCoinDataList) {
                        coinSearch.addFoundCoin(mgCoin, collection, userCoinData);
                        added = true;
                      }
                    }
                  }

                  if(!added) {
                    ArrayList<UserCoinData> userCoinDataList = collection.getOrCreateUserCoinDatas(coin);
                    for (UserCoinData userCoinData : userCoinDataList) {
                      coinSearch.addFoundCoin(coin, collection, userCoinData);
                    }
                  }
                }
                coinSearch.addFoundCoin(coin, null, null);
              }
            }
          }
        }
      }
    }

    for (User collection : Database.getInstance().getUsers()) {
      for (Map.Entry<Coin, ArrayList<UserCoinData>> entry : collection.getCoins().entrySet()) {
        Coin coin = entry.getKey();

        for (UserCoinData userCoinData : entry.getValue()) {
          if(coinContainsText(userCoinData, searchStr)) {
            coinSearch.addFoundCoin(coin, collection, userCoinData);
          }
        }
      }
    }

    return coinSearch;
  }

  /**
   * Case-sensitive match on the note, and entries without a note never match.
   */
  private static boolean coinContainsText(UserCoinData userCoinData, String searchStr) {
    return userCoinData.getNote() != null && userCoinData.getNote().contains(searchStr);
  }

  /**
   * Checks the localized title and description when their resource ids are positive, and the
   * stored title for custom coins. Any match returns true.
   */
  private static boolean coinContainsText(SpecialEuroCoin coin, String searchStr) {
    Context context = Database.getInstance().getContext();
    if(coin.getTitleResId() > 0) {
        if(containsIgnoreCase(context.getString(coin.getTitleResId()),searchStr))
          return true;
    }

    if(coin.getDescResId() > 0) {
      if(containsIgnoreCase(context.getString(coin.getDescResId()),searchStr))
        return true;
    }

    if(coin.isCustomCoin()) {
      if(containsIgnoreCase(coin.getCoinTitle(),searchStr))
        return true;
    }

    return false;
  }

  /**
   * Finds the slot of a coin in the sets shown by the view: the member sets of a mint group, or
   * the view's single set. Each set is searched first for an equal coin, then for a coin with the
   * same year, value and title, before the next set is tried. It returns -1 when nothing matches.
   */
  public static int getVisibleCoinIndex(CoinSetView coinSetView, Coin coin) {

    ArrayList<CoinSet> coinSets;
    if(coinSetView.isMintGroup()) {
      coinSets = ((CoinSetMintGroup)coinSetView.coinSet).getCoinSets();
    } else {
      coinSets = new ArrayList<>();
      coinSets.add(coinSetView.coinSet);
    }

    for(CoinSet coinSet : coinSets) {
      Coin []coins = coinSet.getCoins();

      // exact match
      for (int j = 0; j < coins.length; j++) {
        if (coins[j] == null)
          continue;

        if (coins[j].equals(coin)) {
          return j;
        }
      }

      // soft match
      for (int j = 0; j < coins.length; j++) {
        if (coins[j] == null)
          continue;

        if (coins[j].getYear() == coin.getYear() &&
          coins[j].getValue() == coin.getValue() &&
          CoinHelper.objEquals(coins[j].getCoinTitle(), coin.getCoinTitle())) {
          return j;
        }
      }
    }

    return -1;
  }

  /**
   * Tests every possible start position from the last one backwards. An empty search text always
   * matches, a null on either side never does, and a text shorter than the search text matches
   * nothing because the loop does not run.
   */
  public static boolean containsIgnoreCase(String str, String searchStr)     {
    if(str == null || searchStr == null)
      return false;

    final int length = searchStr.length();
    if (length == 0)
      return true;

    for (int i = str.length() - length; i >= 0; i--) {
      if (str.regionMatches(true, i, searchStr, 0, length))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Decodes only the image header, so no pixel memory is allocated. The stream is closed in
   * finally even when decoding fails. A missing content throws FileNotFoundException from
   * openInputStream.
   */
  public static Dimension getImageDimension(Context context, Uri uri) throws FileNotFoundException {
    Dimension ret = null;
    InputStream in = null;

    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true; //Set Options to only retrieve the dimensions

      in = context.getContentResolver().openInputStream(uri); //Get a stream to the data
      BitmapFactory.decodeStream(in, null, options);

      ret = new Dimension(options.outWidth, options.outHeight);
    } finally {
      if(in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return ret;
  }

  public static Bitmap loadBitmap(File file) {
    return BitmapFactory.decodeFile(file.getAbsolutePath());
  }

  /**
   * Opens the content twice, once for its dimensions and once for the decode. The sample size is
   * the integer ratio of image width to the target width, so a 1200 px wide image and width 300
   * decode at every fourth pixel. A target wider than the image gives 0, which the decoder treats
   * as full size.
   */
  public static Bitmap resizeBitmap(Context context, Uri uri, int width) throws FileNotFoundException {
    InputStream in = null;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = false;
      options.inSampleSize = getImageDimension(context, uri).width/width;
      options.inPurgeable = true;
      in = context.getContentResolver().openInputStream(uri); //Get a stream to the data
      return BitmapFactory.decodeStream(in, null, options);
    }
    finally {
      if(in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Uses the app's external pictures directory when external storage is mounted, otherwise the
   * internal files directory. Image files named in parsed collection lines are resolved against
   * this directory.
   */
  public static File getPrivatePicturesDirectory(Context context) {
    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    else
      return context.getFilesDir();
  }

  /**
   * Builds "Eurocoin_" plus a second-resolution timestamp and the suffix, inside the public or
   * private pictures directory. The directory is created if needed, but the file itself is not.
   */
  public static File getImageFile(Context context, boolean external, String suffix) throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "Eurocoin_" + timeStamp + suffix;
    File storageDir;

    if(external) {
      storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    } else {
      storageDir = CoinHelper.getPrivatePicturesDirectory(context);
    }

    storageDir.mkdirs();

    return new File(storageDir, imageFileName);
  }

  public static File createFile(Context context, boolean external, String suffix) throws IOException {
    // Called with an empty suffix only to get the timestamped name and directory that are used as
    // prefix and location below.
    File file = getImageFile(context, external, "");

    // the real file name
    // createTempFile appends a random part and creates the empty file, so names never collide.
    File realFile = File.createTempFile(
      file.getName() + "_", /* prefix */
      suffix,         /* suffix */
      file.getParentFile()      /* directory */
    );

    return realFile;
  }

  /**
   * Asks the media scanner to index the file so it shows up in gallery apps.
   */
  public static void addImageToAndroidGallery(Context context, File file) {
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    Uri contentUri = Uri.fromFile(file);
    mediaScanIntent.setData(contentUri);
    context.sendBroadcast(mediaScanIntent);
  }

  /**
   * Up to KitKat a plain file URI is returned. Newer versions go through FileProvider, whose
   * authority string must match the provider declared for the app, otherwise getUriForFile throws.
   */
  public static Uri getUriForFile(Context context, File file) {
    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
      return Uri.fromFile(file);
    }
    else {
      return FileProvider.getUriForFile(context, "de.talrafen.provider", file);
    }
  }

  /**
   * From Jelly Bean on, the drawable is built with the app's resources so it is scaled for the
   * screen density.
   */
  public static Drawable bitmap2Drawable(Context context, Bitmap bitmap) {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      return new BitmapDrawable(context.getResources(), bitmap);
    else
      return new BitmapDrawable(bitmap);
  }

  /**
   * Loads a drawable resource and sizes it to a size by size square. Any failure is shown as a
   * notification and returns null, which setCoinViewImage then reports as an error.
   */
  public static Drawable getCoinImg(Context context, int imgResId, int size) {
    try {
      Drawable coinImg = ResourcesCompat.getDrawable(context.getResources(), imgResId, null);
      coinImg.setBounds(0, 0, size, size);
      return coinImg;
    } catch(Exception e) {
      NoteManager.getInstance().showNotification(e.getLocalizedMessage());
      return null;
    }
  }

  /**
   * Clears the view first so a stale image does not stay on failure. A coin's image file takes
   * priority over its resource id, and a coin with neither throws. ignoreImageFile also selects
   * the lightening filter and the not-collected cache.
   */
  public static void setCoinViewImage(Activity context, ImageView imageView, Coin coin, boolean ignoreImageFile, int size) throws Exception {
    imageView.setImageDrawable(null);

    Drawable coinImage = null;
    if(coin.getCoinImageFile() != null) {
      coinImage = getCoinViewImageFileDrawable(context, coin, ignoreImageFile, size);
    } else if(coin.getResId() != 0) {
      coinImage = getOrCreateCachedCoinImg(context, ignoreImageFile, coin.getCountry(), coin.getResId(), size);
    } else {
      throw new Exception("Error image filename and resId not set: " + coin.getSerString());
    }

    if(coinImage != null) {
      brightenImage(imageView, ignoreImageFile);

      imageView.setImageDrawable(coinImage);
    }
    else {
      throw new Exception("Error image: " + coin.getSerString());
    }
  }

  /**
   * A missing file falls back to a common 2-euro drawable after two notifications. A file that
   * cannot be opened falls back to the coin's own resource drawable.
   */
  private static Drawable getCoinViewImageFileDrawable(Activity context, Coin coin, boolean ignoreImageFile, int size) {
    if(coin.getCoinImageFile() == null)
      return null;

    if(!coin.getCoinImageFile().exists()) {
      NoteManager.getInstance().showNotification(R.string.image_load_error);
      NoteManager.getInstance().addNotification("Error image file does not exist: " + coin.getSerString());

      return getOrCreateCachedCoinImg(context, ignoreImageFile, coin.getCountry(), R.drawable.euro_muenze_rs_common_2euro, size);
    }

    try {
      Bitmap bitmap = CoinHelper.resizeBitmap(context, Uri.fromFile(coin.getCoinImageFile()), size);
      return CoinHelper.bitmap2Drawable(context, bitmap);
    } catch (FileNotFoundException e) {
      NoteManager.getInstance().showNotification(R.string.image_load_error);
      NoteManager.getInstance().addNotification("Exception. Loading default image. " + e.getMessage());
    }

    return getOrCreateCachedCoinImg(context, ignoreImageFile, coin.getCountry(), coin.getResId(), size);
  }

  /**
   * When the flag is set, a fixed colour is drawn over the image with SRC_OVER, which lightens it.
   * Otherwise any earlier filter is removed, which matters because image views are reused.
   */
  public static void brightenImage(ImageView imageView, boolean ignoreImageFile) {
    if(ignoreImageFile)
      imageView.setColorFilter(0xBBFFFFFF, PorterDuff.Mode.SRC_OVER);
    else
      imageView.setColorFilter(null);
  }

  /**
   * Both caches are discarded whenever the requested country or size differs from the last call,
   * so switching between two countries reloads every image. A null result is stored too, but reads
   * as a miss, so it is loaded again next time.
   */
  private static Drawable getOrCreateCachedCoinImg(Activity context, boolean notCollected, Country country,
                                                   int resId, int size)
  {
    if(country != cachedCountry || cachedWidth != size) {
      countryCacheCollected = new HashMap<>();
      countryCacheNotCollected = new HashMap<>();
      cachedCountry = country;
      cachedWidth = size;
    }

    HashMap<Integer, Drawable> cache = notCollected ? countryCacheNotCollected : countryCacheCollected;

    Drawable coinImg = cache.get(resId);
    if(coinImg == null) {
      coinImg = CoinHelper.getCoinImg(context, resId, size);
      cache.put(resId, coinImg);
    }

    return coinImg;
  }

  /**
   * Returns the entry with the latest added date, or null for a null list or when no entry
   * qualifies.
   */
  public static UserCoinData getNewestAddedDate(ArrayList<UserCoinData> userCoinDataList) {
    if(userCoinDataList == null)
      return null;

    UserCoinData newestData = null;

    for(UserCoinData userCoinData : userCoinDataList) {
      // Entries with count 0 or without a date are ignored; on equal dates the earlier entry is kept.
      if(userCoinData.getCount() == 0 || userCoinData.getAddedDate() == null
          || newestData != null && !userCoinData.getAddedDate().after(newestData.getAddedDate()))
        continue;

      newestData = userCoinData;
    }

    return newestData;
  }

  /**
   * Sorts the most recently added coins first by comparing their newest entries' dates negated.
   * When either coin has no dated entry, or the dates are equal, the lexical order decides.
   */
  public static Comparator<? super CollectedCoin> createCoinDateComperator(final Context context) {
    return new Comparator<CollectedCoin>() {
      @Override
      public int compare(CollectedCoin cd1, CollectedCoin cd2) {
        UserCoinData userCoinDataNew1 = getNewestAddedDate(cd1.getUserCoinDatas());
        UserCoinData userCoinDataNew2 = getNewestAddedDate(cd2.getUserCoinDatas());

        if(userCoinDataNew1 != null && userCoinDataNew2 != null) {
          int comp = userCoinDataNew1.getAddedDate().compareTo(userCoinDataNew2.getAddedDate())*(-1);
          if(comp != 0)
            return comp;
        }

        return CoinHelper.compareLexical(context, cd1.getCoin(), cd2.getCoin());
      }
    };
  }

  public static Comparator<? super CollectedCoin> createCoinLexicalComperator(final Context context) {
    return new Comparator<CollectedCoin>() {
      @Override
      public int compare(CollectedCoin c1, CollectedCoin c2) {
       return CoinHelper.compareLexical(context, c1.getCoin(), c2.getCoin());
      }
    };
  }

  /**
   * Newest year first, with ties broken by the lexical order.
   */
  public static Comparator<CollectedCoin> createCoinYearComparator(final Context context) {
    return new Comparator<CollectedCoin>() {
      @Override
      public int compare(CollectedCoin c1, CollectedCoin c2) {
        int comp = c2.getCoin().getYear() - c1.getCoin().getYear();
        if(comp != 0)
          return comp;

        return CoinHelper.compareLexical(context, c1.getCoin(), c2.getCoin());
      }
    };
  }

  /**
   * Ensures a set exists for the year so a custom coin can be added to it. A missing set is
   * created empty and the result is true. When the first existing set already holds a coin in slot
   * 14, the result is false.
   */
  public static boolean checkAndPrepareNewCustomCoin(Country country, int year) {
    ArrayList<CoinSet> coinSets = country.getCoinSets(year);
    if(coinSets.isEmpty()) {
      country.addCoinSet(new CoinSet(country, year,  null, null));
    } else {
      if(coinSets.get(0).getCoins()[14] != null) {
        return false;
      }
    }

    return true;
  }

  /**
   * Resetting cachedCountry forces the next getOrCreateCachedCoinImg call to rebuild the maps
   * before they are used.
   */
  public static void cleanUpCoinImageCache() {
    cachedCountry = null;
    cachedWidth = 0;
    countryCacheCollected = null;
    countryCacheNotCollected = null;
  }

  public static boolean isGerman(User coinSetUser, Country coinSetCountry) {
    return coinSetCountry == Countries.country_germany && coinSetUser.getCollectingPreferences().prefCollectGermanMints;
  }

  public static boolean isGreece2002Foreign(Country coinSetCountry, CoinSet coinSet) {
    return coinSetCountry == Countries.country_greece && coinSet.getYear() == 2002 && "X".equals(coinSet.getSpecialTitle());
  }

  /**
   * Builds a new entry under the trading coin's country and copies the count and all per-entry
   * fields from the source, so later edits do not touch the source entry.
   */
  public static UserCoinData cloneUserCoinData(Coin tradingCoin, UserCoinData srcUserCoinData) {
    UserCoinData userCoinData = new UserCoinData(tradingCoin.getCountry(), srcUserCoinData.getCount());

    userCoinData.setAddedDate(srcUserCoinData.getAddedDate());
    userCoinData.setPaid(srcUserCoinData.getPaid());
    userCoinData.setValue(srcUserCoinData.getValue());
    userCoinData.setNote(srcUserCoinData.getNote());
    userCoinData.setCoinCondition(srcUserCoinData.getCoinCondition());
    userCoinData.setIndex(srcUserCoinData.getIndex());
    userCoinData.setCoinImageFile(srcUserCoinData.getCoinImageFile());

    userCoinData.setBlockTrading(srcUserCoinData.isBlockTrading());
    return userCoinData;
  }

  /**
   * Starts at the list size and steps up until no entry holds that index. For example, three
   * entries with indexes 0, 1 and 3 give 3 taken, then 4 free.
   */
  public static Integer getFreeIndex(ArrayList<UserCoinData> userCoinDataList) {
    Integer freeIndex = userCoinDataList.size();

    // search the first free index
    while(getUserCoinDataPos(userCoinDataList, freeIndex) >= 0) {
      freeIndex++;
    }

    return freeIndex;
  }

  /**
   * Returns the position of the first entry that matches the given one, as defined by
   * getUserCoinDataAllPos, or -1.
   */
  public static int getUserCoinDataPos(ArrayList<UserCoinData> userCoinDataList, UserCoinData singleUserCoinData) {
    List<Integer> positions = getUserCoinDataAllPos(userCoinDataList, singleUserCoinData);
    if(positions.isEmpty()) {
      return -1;
    }

    return positions.get(0);
  }

  /**
   * An entry matches when its count is non-zero, its note string equals the given one ignoring
   * case, it has the same condition object, and its image file equals the given one or both are
   * null. The list order of matches is kept.
   */
  public static List<Integer> getUserCoinDataAllPos(ArrayList<UserCoinData> userCoinDataList, UserCoinData singleUserCoinData) {
    List<Integer> positions = new ArrayList<>();

    for(int i = 0; i < userCoinDataList.size(); i++) {
      UserCoinData userCoinData = userCoinDataList.get(i);

      boolean nullFiles = userCoinData.getCoinImageFile() == null && singleUserCoinData.getCoinImageFile() == null;
      if(!nullFiles) {
        if (userCoinData.getCoinImageFile() != null) {
          nullFiles = userCoinData.getCoinImageFile().equals(singleUserCoinData.getCoinImageFile());
        } else {
          nullFiles = singleUserCoinData.getCoinImageFile().equals(userCoinData.getCoinImageFile());
        }
      }

      if(Math.abs(userCoinData.getCount()) > 0 &&
        userCoinData.getNoteStr().equalsIgnoreCase(singleUserCoinData.getNoteStr()) &&
        userCoinData.getCoinCondition() == singleUserCoinData.getCoinCondition() &&
        nullFiles)
      {
        positions.add(i);
      }
    }

    return positions;
  }

  /**
   * Linear scan returning the first position whose getIndex() is == to the given index, or -1. It
   * is used both to find free indexes and to look up trade entries.
   */
  public static int getUserCoinDataPos(ArrayList<UserCoinData> userCoinDatas, Integer index) {
    for(int i = 0; i < userCoinDatas.size(); i++) {
      UserCoinData userCoinData = userCoinDatas.get(i);
      if(userCoinData.getIndex() == index)
        return i;
    }

    return -1;
  }

  /**
   * Null-aware equals: two nulls are equal and a single null is not.
   */
  public static boolean objEquals(Object obj1, Object obj2) {
    if(obj1 == null)
      return obj2 == null;

    if(obj2 == null)
      return false;

    return obj1.equals(obj2);
  }

  /**
   * Runs both checks even when the first fails, so the user sees every missing prerequisite at
   * once. The residence check fails while the residence is still the WORLD country code.
   */
  public static boolean checkTradingPreRequisits(User currentUser) {
    boolean allOk = true;

    if(!UserHelper.getInstance().hasTradableCoins(currentUser)) {
      NoteManager.getInstance().showNotification(R.string.collection_has_no_tradable_coins);
      allOk = false;
    }

    if(currentUser.getCollectingPreferences().globalPrefs.prefCountryResidence.equals(Countries.country_WORLD.getCountryCode())) {
      NoteManager.getInstance().showNotification(R.string.set_pref_country_residence);
      allOk = false;
    }

    return allOk;
  }

  /**
   * Checks run in this order: complete trade data for every entry, coins selected on the partner
   * side, no deleted coins (each one is listed in the notification log), and the value limit. The
   * first failing check stops the rest.
   */
  public static boolean checkConfirmTradePreRequisits(Context context, TradingUser tradingUser) {
    if(!checkConfirmTradeDataPresent(context, tradingUser, false))
      return false;

    if(!checkPreRequisitsCoinsAdded(tradingUser))
      return false;

    CoinMap removedCoinMap = tradingUser.getRemovedTradingCoins();
    if(!removedCoinMap.isEmpty()) {
      for(Map.Entry<Coin, ArrayList<UserCoinData>> removedDataEntry : removedCoinMap.getCoins().entrySet()) {
        NoteManager.getInstance().addNotification(removedDataEntry.getKey().getSerString());
      }
      NoteManager.getInstance().showNotification(R.string.trading_collection_contains_deleted_coins);

      return false;
    }

    return checkConfirmTradeLimit(tradingUser);
  }

  /**
   * Adds value times signed count over all entries, so coins given and received offset each other,
   * then takes the absolute net. For example, six coins of value 200 give 1200, which exceeds 1000
   * and is shown as "12.00" against "10.00".
   */
  private static boolean checkConfirmTradeLimit(TradingUser tradingUser) {
    int totalCoinValue = 0;

    for(Map.Entry<Coin, ArrayList<UserCoinData>> userCoinDataEntry : tradingUser.getCoins().entrySet()) {
      Coin coin = userCoinDataEntry.getKey();
      ArrayList<UserCoinData> userCoinDataList = userCoinDataEntry.getValue();

      for(UserCoinData userCoinData : userCoinDataList) {
        totalCoinValue += coin.getValue() * userCoinData.getCount();
      }
    }

    totalCoinValue = Math.abs(totalCoinValue);
    int limit = 1000;

    if(totalCoinValue > limit) {
     String curStr = "\u20ac";
     String totalCoinValueStr = CoinHelper.formatDecimal(totalCoinValue / 100.0, "0");
     String limitCoinValueStr = CoinHelper.formatDecimal(limit / 100.0, "0");

      NoteManager.getInstance().showNotification(R.string.trade_exceeds_value_limit, totalCoinValueStr, limitCoinValueStr, curStr);
      return false;
    }

    return true;
  }

  /**
   * Collects every non-zero entry that has neither condition nor image, optionally only the user's
   * own side. Entries of the same coin share one CollectedCoin, which is created at the first
   * missing entry. It carries the underlying user only when editing is allowed and that first
   * entry is the user's own. Any findings are shown in a dialog and give false.
   */
  public static boolean checkConfirmTradeDataPresent(Context context, TradingUser tradingUser, boolean checkOnlyMine) {
    ArrayList<CollectedCoin> missingDataCoins = new ArrayList<>();

    for(Map.Entry<Coin, ArrayList<UserCoinData>> userCoinDataEntry : tradingUser.getCoins().entrySet()) {
      Coin coin = userCoinDataEntry.getKey();
      ArrayList<UserCoinData> userCoinDataList = userCoinDataEntry.getValue();

      ArrayList<UserCoinData> addingUserCoinDataList = null;

      for(UserCoinData userCoinData : userCoinDataList) {
        if(userCoinData.getCount() == 0)
          continue;

        boolean skipCoin = false;
        boolean myCoin = isMyCoin(tradingUser.getCompareUser(), userCoinData.getCount());
        if(checkOnlyMine && !myCoin) {
          skipCoin = true;
        }

        if(!skipCoin && !tradingDataOk(userCoinData)) {
          if(addingUserCoinDataList == null) {
            addingUserCoinDataList = new ArrayList<>();

            User underlyingUser = null;
            if(tradingUser.isEditingAllowed() && myCoin) {
              underlyingUser = tradingUser.getMyUnderlyingUser();
            }

            missingDataCoins.add(new CollectedCoin(underlyingUser, coin, addingUserCoinDataList));
          }
          addingUserCoinDataList.add(userCoinData);
        }
      }
    }

    if(!missingDataCoins.isEmpty()) {
      DialogHelper.getInstance().showDlgCoins(missingDataCoins, context.getText(R.string.missing_coin_infos_for_trade_confirmation).toString(), null);

      return false;
    }

    return true;
  }

  /**
   * Requires at least one coin and at least one non-zero entry on the partner's side, as decided
   * by isMyCoin. Otherwise a notification is shown and false is returned.
   */
  public static boolean checkPreRequisitsCoinsAdded(TradingUser tradingUser) {
    boolean allOk = true;

    if(!UserHelper.getInstance().hasCoins(tradingUser)) {
      NoteManager.getInstance().showNotification(R.string.no_coin_in_trading_collection);
      return false;
    }

    boolean anyOtherCoins = false;
    for(Map.Entry<Coin, ArrayList<UserCoinData>> userCoinDatasEntry : tradingUser.getCoins().entrySet() ) {
      ArrayList<UserCoinData> userCoinDatas = userCoinDatasEntry.getValue();

      for(UserCoinData userCoinData : userCoinDatas) {
        if(userCoinData.getCount() == 0)
          continue;

        boolean myCoin = isMyCoin(tradingUser.getCompareUser(), userCoinData.getCount());
        if(!myCoin) {
          anyOtherCoins = true;
        }
      }
    }
    if(!anyOtherCoins) {
      NoteManager.getInstance().showNotification(R.string.user_side_has_no_coins_for_trading_selected_but_trading_partner);
      return false;
    }

    return allOk;
  }

  public static String getCoinConditionText(Context context, CoinCondition coinCondition) {
    if(coinCondition == null)
      return context.getText(R.string.condition_not_set).toString();
    else
      return context.getText(coinCondition.getStrResId()).toString();
  }

  public static String getCoinConditionAbrText(Context context, CoinCondition coinCondition) {
    if(coinCondition == null)
      return context.getText(R.string.condition_abr_not_set).toString();
    else
      return context.getText(coinCondition.getAbrStrResId()).toString();
  }

  /**
   * getOrCreateUserCoinDatas supplies the list, which is then searched for the entry stored under
   * freeIndex.
   */
  public static int getTradingUserPos(User tradingUser, Coin tradingCoin, int freeIndex) {
    ArrayList<UserCoinData> userCoinDataList = tradingUser.getOrCreateUserCoinDatas(tradingCoin);

    return getUserCoinDataPos(userCoinDataList, freeIndex);
  }

  /**
   * With a confirmed trade, positive counts are received unless the direction is inverted. Before
   * confirmation, positive counts are received when this side started the trade and negative
   * counts otherwise.
   */
  public static boolean isTradingCoinReceive(TradingUser tradingUser, int tradingCount) {
    boolean receive = false;
    if(tradingUser.isConfirmed()) {
      if(tradingUser.isInvertConfirmedDirection())
        receive = tradingCount < 0;
      else
        receive = tradingCount > 0;
    } else {
      if(tradingUser.isMyselfInitiator())
        receive = tradingCount > 0;
      else
        receive = tradingCount < 0;
    }

    return receive;
  }

  /**
   * Matches by file name only, ignoring directory. Entries without an image are skipped, and null
   * is returned when none matches.
   */
  public static UserCoinData getUserCoinDataByCoinImage(ArrayList<UserCoinData> senderUserCoinDatas, String imageFileName) {
    for(UserCoinData senderUserCoinData : senderUserCoinDatas) {
      if(senderUserCoinData.getCoinImageFile() != null &&
        senderUserCoinData.getCoinImageFile().getName().equals(imageFileName))
      {
        return senderUserCoinData;
      }
    }

    return null;
  }

  /**
   * Wraps each coin and its entry list, with the same list object, as a CollectedCoin owned by the
   * given user.
   */
  public static ArrayList<CollectedCoin> createCollectedCoins(User user, CoinMap coinMap) {
    ArrayList<CollectedCoin> addingCoins = new ArrayList<>();

    for(Map.Entry<Coin, ArrayList<UserCoinData>> addedCoinsEntry : coinMap.getCoins().entrySet() ) {
      addingCoins.add(new CollectedCoin(user, addedCoinsEntry.getKey(), addedCoinsEntry.getValue()));
    }

    return addingCoins;
  }

  /**
   * Adds every entry one by one through CoinMap.addCoin.
   */
  public static CoinMap createCoinMap(Map<Coin, ArrayList<UserCoinData>> userCoinDatas) {
    CoinMap coinMap = new CoinMap();

    for(Map.Entry<Coin, ArrayList<UserCoinData>> userCoinDataEntries : userCoinDatas.entrySet()) {
      for(UserCoinData userCoinData : userCoinDataEntries.getValue()) {
        coinMap.addCoin(userCoinDataEntries.getKey(), userCoinData);
      }
    }

    return coinMap;
  }

  /**
   * The sign of a count shows the side: negative counts belong to the base collection, so they are
   * mine exactly when the base collection is my collection. Zero is treated like a positive count.
   */
  public static boolean isMyCoin(CompareUser compareUser, int count) {
    boolean myCollection = compareUser.getBaseCollection().isMyCollection();
    if(count < 0) {
      return myCollection;
    } else {
      return !myCollection;
    }
  }

  /**
   * Skips entries blocked from trading and entries whose index already appears in the skip list.
   * Among entries with a condition, the first one with the highest quality id wins. If none has a
   * condition, the first remaining entry with an image is returned, and otherwise -1.
   */
  public static Integer getWorstTradableCoinPosNotInSkip(ArrayList<UserCoinData> userCoinDatas, ArrayList<UserCoinData> skipUserCoinDatas) {
    int worstIndex = -1;
    int firstWithImageIndex = -1;

    for(int i = 0; i < userCoinDatas.size(); i++) {
      UserCoinData userCoinData = userCoinDatas.get(i);
      if(userCoinData.isBlockTrading())
        continue;

      int pos = getUserCoinDataPos(skipUserCoinDatas,userCoinData.getIndex());

      if(pos == -1) {
        if(userCoinData.getCoinImageFile() != null && firstWithImageIndex == -1)
          firstWithImageIndex = i;

        // An entry without a condition is never chosen here, and a later entry replaces the
        // current pick only with a strictly higher quality id.
        if(worstIndex != -1 || userCoinData.getCoinCondition() == null) {
          CoinCondition userCoinDataCoinCond = userCoinData.getCoinCondition();
          CoinCondition worstUserCoinDataCoinCond = worstIndex != -1 ?
            userCoinDatas.get(worstIndex).getCoinCondition() : null;

          if(userCoinDataCoinCond == null || worstUserCoinDataCoinCond == null ||
            userCoinDataCoinCond.getQualityId() <= worstUserCoinDataCoinCond.getQualityId()) {
            continue;
          }
        }

        worstIndex = i;
      }
    }

    if(worstIndex == -1) {
      worstIndex = firstWithImageIndex; // take a coin with missing condition but with image
    }
    return worstIndex;
  }

  /**
   * Net face value of the collection: each entry adds value times its signed count, so negative
   * counts subtract.
   */
  public static int getCollectionValue(User currentUser) {
    int overallValue = 0;

    for(Map.Entry<Coin, ArrayList<UserCoinData>> entry : currentUser.getCoins().entrySet()) {
      Coin coin = entry.getKey();
      ArrayList<UserCoinData> userCoinDatas = entry.getValue();

      for(UserCoinData userCoinData : userCoinDatas) {
        overallValue += coin.getValue() * userCoinData.getCount();
      }
    }

    return overallValue;
  }

  /**
   * Inflates one coin tile and sizes its image to a size by size square. A resId of -1 leaves the
   * image empty, and any other id is mapped through Database.getCommonImageResId first.
   */
  public static View createCoinView(Activity activity, int resId, String name, int size, int namefontSize) {
    View coinView = activity.getLayoutInflater().inflate(R.layout.coin, null);

    ImageView coinImagePos = (ImageView) coinView.findViewById(R.id.coinImage);
    if(resId != -1) {
      coinImagePos.setImageResource(Database.getInstance().getCommonImageResId(resId));
    }
    coinImagePos.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
    TextView coinPosText = (TextView) coinView.findViewById(R.id.coinTextView);
    coinPosText.setText(name);
    coinPosText.setTextSize(namefontSize);

    return coinView;
  }

  /**
   * Returns 0 when entry i already has a condition or an image. Otherwise it returns a message id
   * telling whether any other entry has one of them, so a better documented coin could be traded
   * instead.
   */
  public static int checkTradingBetterCoin(ArrayList<UserCoinData> collectedUserCoinDatas, int i) {
    if(collectedUserCoinDatas.get(i).getCoinCondition() != null)
      return 0;
    if(collectedUserCoinDatas.get(i).getCoinImageFile() != null)
      return 0;

    for(int j = 0; j < collectedUserCoinDatas.size(); j++) {
      if(j == i)
        continue;

      if(collectedUserCoinDatas.get(j).getCoinCondition() != null)
        return R.string.trading_condition_available;
      if(collectedUserCoinDatas.get(j).getCoinImageFile() != null)
        return R.string.trading_condition_available;
    }

    return R.string.trading_no_condition_available;
  }

  /**
   * An entry is ready for trading once it has a condition or an image.
   */
  public static boolean tradingDataOk(UserCoinData userCoinData) {
    return userCoinData.getCoinCondition() != null ||
      userCoinData.getCoinImageFile() != null;
  }

  public static String getCommonTitleText(Coin coin) {
    return coin.getCommonTitle() == null ? "" : " (" + coin.getCommonTitle() + ")";
  }

  public static String getSpecialnTitleText(Coin coin) {
    return coin.getSpecialTitle() == null ? "" : " (" + coin.getSpecialTitle() + ")";
  }

  /**
   * Checks run in order and the first hit wins. INVISIBLE keeps the slot's space in the row, while
   * GONE removes it. Irrelevant coins, slots without possible coins, and non-standard slots not
   * collected are GONE. Hidden non-existing coins, uncollected years and standard slots outside
   * any series are INVISIBLE. Custom coins of other collections and special coins of an
   * uncollected kind are GONE.
   */
  public static int calcCoinVisibility(UserCoinDatas userCoinDatas, Coin bc, CollectingPreferences currentPrefs, int coinIndex,
                                       MainActivity activity, CoinSetViewHolderData vhData) {
    if(!CoinHelper.isCoinRelevant(bc, currentPrefs, coinIndex))
      return View.GONE;
    if(currentPrefs.prefHideNotExistingCoins && bc.isNotExists())
      return View.INVISIBLE;

    if(userCoinDatas.getSingletonPossibleCount() == 0 && coinIndex < CoinSet.COINS_PER_SET_STD)
      return View.INVISIBLE;
    if(userCoinDatas.getSingletonPossibleCount() == 0 && coinIndex >= CoinSet.COINS_PER_SET_STD)
      return View.GONE;

    if(currentPrefs.prefDontCollectStandardCoins && coinIndex < CoinSet.COINS_PER_SET_STD) {
      return View.GONE;
    }

    boolean yearView = vhData.year != 0;
    if(yearView && !currentPrefs.prefCollectYears && !currentPrefs.prefCollectSeries && coinIndex < CoinSet.COINS_PER_SET_STD)
      return View.INVISIBLE;

    // When only series are collected outside the EU view, a standard slot stays visible only if
    // some series of the current country for this year lists it.
    if(!activity.isEU() && !currentPrefs.prefCollectYears && currentPrefs.prefCollectSeries && coinIndex < CoinSet.COINS_PER_SET_STD) {
      boolean seriesCond = false;
      ArrayList<Series> series = activity.getCurrentCountry().getSeries().get(vhData.year);
      if(series == null)
        return View.INVISIBLE;

      for(Series aSeries : series) {
        if(aSeries.coinIdxs.contains(coinIndex)) {
          seriesCond = true;
          break;
        }
      }

      if(!seriesCond)
        return View.INVISIBLE;
    }

    // The coin is looked up at the index that is actually displayed, which may differ from
    // coinIndex in the EU 2-euro column.
    int overrideIdx = getUsedCoinIndex(activity, vhData, coinIndex);
    Coin usedCoin = vhData.coinSetView.coinSet.getCoins()[overrideIdx];
    if(usedCoin == null) {
      if(!currentPrefs.prefCollectYears && overrideIdx < CoinSet.COINS_PER_SET_STD) {
        return View.INVISIBLE;
      }

      return View.GONE;
    }
    if(usedCoin.isCustomCoin()) {
      // A custom coin created by another collection, or viewed from a collection that is not mine,
      // is hidden unless the current user created it.
      if((usedCoin.getCreatedBy() != null && !usedCoin.getCreatedBy().isMyCollection() ||
        !activity.getCurrentUser().isMyCollection()) && !activity.getCurrentUser().equals(usedCoin.getCreatedBy()))
      {
        return View.GONE;
      }
    }
    if(!currentPrefs.prefCollectCommemorativeCoins && overrideIdx >= CoinSet.COINS_PER_SET_STD && usedCoin.getIs2ECC())
      return View.GONE;

    if(!currentPrefs.prefCollectOtherSpecialCoins && overrideIdx >= CoinSet.COINS_PER_SET_STD && !usedCoin.getIs2ECC())
      return View.GONE;

    return View.VISIBLE;
  }

  /**
   * Only the EU view's 2-euro column is redirected; every other index is returned unchanged.
   */
  public static int getUsedCoinIndex(MainActivity activity, CoinSetViewHolderData vhData, int coinIndex) {
    if(activity.isEUView2Euro(coinIndex)) {
      if(vhData.euViewAsYearView && vhData.year == 0)
        coinIndex = 14; // dummy for non existent coin for year 0
      else
        coinIndex = 7; // 2 euro coin
    }
    return coinIndex;
  }

  /**
   * Maps slot ids 0 to 7 to face values 1 to 200, and any other id to 0.
   */
  public static int getCoinValueById(int id) {
    switch(id) {
      case 0: return 1;
      case 1: return 2;
      case 2: return 5;
      case 3: return 10;
      case 4: return 20;
      case 5: return 50;
      case 6: return 100;
      case 7: return 200;
      default:
        return 0;
    }
  }

  /**
   * Reverse of getCoinValueById, except that value 0 maps to slot 8. Value 1 and any unlisted
   * value fall to the default and give 0.
   */
  public static int getIdByCoinValue(int value) {
    switch (value) {
      case 0: return 8; // no 2e eu
      case 2: return 1;
      case 5: return 2;
      case 10: return 3;
      case 20: return 4;
      case 50: return 5;
      case 100: return 6;
      case 200: return 7;
      default:
        return 0;
    }
  }

  /**
   * Writes null as "-" so getSerToken reads it back as null.
   */
  public static String getSerValue(String value) {
    return value == null ? "-" : value;
  }
}
