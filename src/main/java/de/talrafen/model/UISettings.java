/*
 * Holds UI state for mint groups and coin sets, keyed by CoinSetKey, and serializes both maps into
 * one text. Each non-empty map becomes an attribute "name=" followed by items "key;value", each
 * ending in a tab, and attributes are separated by a newline.
 */
package de.talrafen.model;

import java.util.HashMap;
import java.util.Map;

/**
 * persistable ui-related settings
 */
public class UISettings {

  public static final String ATTRIBUTE_MINT_GROUPS = "mintGroups";
  public static final String ATTRIBUTE_UI_COINSETS = "uiCoinSets";
  public static final String ATTRIBUTE_ASSIGNMENT = "=";
  public static final String DELIMITER_ATTRIBUTE = "\n";
  public static final String DELIMITER_VALUE = ";";
  public static final String DELIMITER_ITEM = "\t";

  public Map<CoinSetKey, UIMintGroupSetting> mintGroups = new HashMap<CoinSetKey, UIMintGroupSetting>();
  public Map<CoinSetKey, UICoinSetViewSetting> uiCoinSets = new HashMap<CoinSetKey, UICoinSetViewSetting>();

  public String getSerString() {
    int capacity = 2000;
    StringBuilder serString = new StringBuilder(capacity);
    // Stays empty until the first attribute is written, so the output has no leading newline when
    // mintGroups is empty.
    String delimiter = "";

    if (mintGroups.size() > 0) {
      serString.append(delimiter);
      serString.append(ATTRIBUTE_MINT_GROUPS);
      serString.append(ATTRIBUTE_ASSIGNMENT);
      delimiter = DELIMITER_ATTRIBUTE;
      // HashMap iteration order is unspecified, so item order can differ between calls with equal
      // content.
      for (Map.Entry<CoinSetKey, UIMintGroupSetting> entry : mintGroups.entrySet()) {
        serString.append(entry.getKey().getSerString());
        serString.append(DELIMITER_VALUE);
        serString.append(entry.getValue().getSerString());
        serString.append(DELIMITER_ITEM);
      }
    }

    if (uiCoinSets.size() > 0) {
      serString.append(delimiter);
      serString.append(ATTRIBUTE_UI_COINSETS);
      serString.append(ATTRIBUTE_ASSIGNMENT);
      // Coin-set values contain their own ";", so an item reads "key;flag;color". Example with one
      // entry in each map: "mintGroups=K1;true\t\nuiCoinSets=K2;false;-1\t".
      for (Map.Entry<CoinSetKey, UICoinSetViewSetting> entry : uiCoinSets.entrySet()) {
        serString.append(entry.getKey().getSerString());
        serString.append(DELIMITER_VALUE);
        serString.append(entry.getValue().getSerString());
        serString.append(DELIMITER_ITEM);
      }
    }
    // Both maps empty yields "".
    return serString.toString();
  }

}
