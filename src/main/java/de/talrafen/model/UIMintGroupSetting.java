/*
 * Stores a mint group's opened flag, serialized as "true" or "false".
 */
package de.talrafen.model;

public class UIMintGroupSetting  {

  public boolean opened = false;

  public String getSerString() {
    return "" + opened;
  }

}
