package de.talrafen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.talrafen";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.1";
  public static final int VERSION_CODE = 131;
  public static final String SERVER_URL = "http://server.example/";
}
