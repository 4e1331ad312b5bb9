/*
 * Stores a coin set's background-color option and serializes it as "flag;color", e.g. "false;-1"
 * for default white.
 */
package de.talrafen.model;

import android.graphics.Color;

public class UICoinSetViewSetting  {

  public boolean useBackgroundColor = false;
  public int backgroundColor = Color.WHITE;

  public String getSerString() {
    StringBuilder serString = new StringBuilder(100);
    serString.append(useBackgroundColor);
    serString.append(";");
    serString.append(backgroundColor);
    return serString.toString();
  }

}
