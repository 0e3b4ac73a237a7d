package cz.cybenex.reader.android.online;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.cybenex.reader.android.statistikamy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "statistikamy";
  public static final int VERSION_CODE = 110;
  public static final String VERSION_NAME = "2.110";
}
