package io.voodoo.flyingarrow;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.voodoo.flyingarrow";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.24.0";
  public static final int VERSION_CODE = 5018;
}
