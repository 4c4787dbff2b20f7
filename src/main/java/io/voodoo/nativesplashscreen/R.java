package io.voodoo.nativesplashscreen;

public final class R {

  private R() {}

  public static final class drawable {

    private drawable() {}

    public static final int black_logo = 2131165325;
  }

  public static final class style {

    private style() {}

    public static final int NativeSplashScreenTheme = 2131886284;
  }
}
