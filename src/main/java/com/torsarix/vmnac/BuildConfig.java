package com.torsarix.vmnac;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torsarix.vmnac";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 111;
  public static final String VERSION_NAME = "1.1.1";
  public static final String API_URL = "https://portal.onboarding.example/onboarding/android/";
  public static final String SERVER_URL = "https://portal.onboarding.example/";
}
