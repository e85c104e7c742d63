package id.pritevio.posmirror;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "id.pritevio.posmirror";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.8-auto-update";
  public static final boolean AUTO_LOGIN = true;
  public static final String AUTO_LOGIN_ID = "login@demo.example";
  public static final String AUTO_LOGIN_PW = "<password>";
}
