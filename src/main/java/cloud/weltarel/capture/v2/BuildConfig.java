package cloud.weltarel.capture.v2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cloud.weltarel.capture.pro";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 200;
    public static final String VERSION_NAME = "2.0.0";
    public static final String DEFAULT_API_BASE = "https://203.0.113.10/api/v1/";
    public static final String CLOUD_API_IPV4 = "203.0.113.10";
}
