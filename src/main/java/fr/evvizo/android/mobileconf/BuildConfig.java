package fr.evvizo.android.mobileconf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "it.prirevex.android.mobileconf";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "italy";
  public static final int VERSION_CODE = 5121;
  public static final String VERSION_NAME = "1.12";
}
