package com.talterel.laserEngraving;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talterel.laserEngraving.international";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "international";
  public static final int VERSION_CODE = 127;
  public static final String VERSION_NAME = "2.0.27";
  public static final String APP_NAME = "Sielux";
  public static final String BACKEND_SERVICE_BASE_URL = "https://api-intl.vendor.example";
  public static final String ENV = "international";
  public static final String FABRIC_BASE_URL = "http://192.168.3.11:5173/fabric";
  public static final String SEERS_SHARE_ID = "YOUR_SEERS_SHARE_ID";
  public static final String SEERS_URL = "https://seers-intl.vendor.example";
  public static final String SHARE_BASE_URL = "https://api-intl.vendor.example/static/share.html";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
