package uni.app.UNI21DD6F8;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.app.UNI21DD6F8";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 157;
  public static final String VERSION_NAME = "1.5.7";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "32314444364638";
}
