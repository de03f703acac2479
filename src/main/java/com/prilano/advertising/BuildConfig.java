package com.prilano.advertising;

import java.util.HashMap;
import java.util.Map;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.prilano.advertising";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.1";
  public static final String ADSWIZZ_PLAYER_ID = "YOUR_ADSWIZZ_PLAYER_ID";
  public static final String ADSWIZZ_SERVER_URL = "ads.delivery.example";
  public static final String ADSWIZZ_INSTALLATION_ID = "YOUR_ADSWIZZ_INSTALLATION_ID";
  public static final Map<String, String> DEPENDENCY_VERSIONS = new HashMap<String, String>() {{
      put("RDMCore", "1.2.113");
      put("GoogleAds", "20.0.0");
      put("Adswizz", "6.11");
    }};
}
