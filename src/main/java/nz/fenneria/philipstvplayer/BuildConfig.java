package nz.fenneria.philipstvplayer;

public final class BuildConfig {
    public static final String APPLICATION_ID = "nz.fenneria.philipstvplayer";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "2.0.0";
}
