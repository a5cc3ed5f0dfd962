package mobile.racemaster;

public final class BuildConfig {
    public static final String APPLICATION_ID = "mobile.racemaster";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "0.0.9";
    public static final String DEV_SERVER_URL = "http://127.0.0.1:3000";
    public static final String DEV_SERVER_USERNAME = "mobiletest";
    public static final String DEV_SERVER_PASSWORD = "YOUR_DEV_SERVER_PASSWORD";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
