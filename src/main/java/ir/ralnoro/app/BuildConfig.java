package ir.ralnoro.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.ralnoro.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.3.0";
  public static final int VERSION_CODE = 121;
  public static final boolean IS_MYKET = false;
  public static final String STORE = "site";
  public static final boolean PHONE_AGENT = true;
}
