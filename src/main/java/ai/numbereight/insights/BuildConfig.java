package ai.numbereight.insights;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "ai.numbereight.insights";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3510;
  public static final String VERSION_NAME = "3.5.1";
  public static final long BUILD_TIME = 1663866588846L;
  public static final String NESDK_KEY = "YOUR_NESDK_KEY";
}
