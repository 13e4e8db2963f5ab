package shop.visionzoom.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "shop.visionzoom.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.4.0";
    public static final String SITE_URL = "https://visionzoom.shop";
    public static final String STORE = "direct";
    public static final boolean E2E = false;
}
