/*
 * Holds process-wide settings and device facts in static fields that the rest of the app reads
 * directly. init must run first: it sets the storage paths, picks the browser package from the
 * firmware build number, installs Conscrypt as the preferred provider and default HTTPS socket
 * factory, creates the directories, then starts the helpers and records RAM, orientation and start
 * time. loadScreenInfo later fills the display hardware fields on a background thread, and it
 * reads the orientation that init stored.
 */
package nz.fenneria.philipstvplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import java.security.Security;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import nz.fenneria.philipstvplayer.helper.DSLogger;
import nz.fenneria.philipstvplayer.helper.SicpHelper;
import nz.fenneria.philipstvplayer.model.AppSettings;
import nz.fenneria.philipstvplayer.util.FileUtils;
import nz.fenneria.philipstvplayer.util.NetworkUtils;
import nz.fenneria.philipstvplayer.util.Utils;
import nz.fenneria.philipstvplayer.util.Version;

import org.conscrypt.Conscrypt;

public class Global {
    public static String ANDROID_BUILD_NUMBER = null;
    public static String ANDROID_VERSION = null;
    public static String APK_DIR = null;
    public static String APP_BUILDTIME = "25/10/2024 10:00";
    public static AppSettings APP_SETTINGS = null;
    public static String APP_VERSION = "v2.0.0";
    public static long AVAILABLE_RAM = 0L;
    /**
     * Starts out equal to CHROME_PACKAGE_OLD. init replaces it on newer builds, and MainActivity
     * compares the two to choose which browser activity to launch.
     */
    public static String CHROME_PACKAGE = "org.chromium.content_shell_apk";
    public static String CHROME_PACKAGE_OLD = "org.chromium.content_shell_apk";
    public static Context CONTEXT = null;
    public static boolean DEBUG_MODE = false;
    public static boolean DEV_MODE = false;
    public static boolean EMULATOR_MODE = false;
    public static String FIRMWARE_DIR = null;
    public static String FIRMWARE_VERSION = null;
    public static String HARDWARE_VERSION = null;
    public static int MINUTES_BETWEEN_DEVICE_DATA_PUSHES = 1;
    public static int MINUTES_BETWEEN_SCREENSHOT_CAPTURE = 15;
    public static long MIN_RAM = 300;
    public static String MODEL_NAME = null;
    /**
     * Stays landscape only until init reads the real configuration. loadScreenInfo sends this
     * value to the display, so init must run before it.
     */
    public static int ORIENTATION = Configuration.ORIENTATION_LANDSCAPE;
    public static String PLATFORM_NAME = null;
    public static String SCREENSHOT_FILE_PATH = null;
    public static String SERIAL_NUMBER = null;
    public static SharedPreferences SHARED_PREFERENCES = null;
    public static String SLIDE_DATA_DIR = null;
    public static long START_TIME = 0L;
    public static long TOTAL_RAM = 0L;
    public static boolean canRestartChromeIfNeeded = false;

    /**
     * Must run once before any other member is used, because most fields stay null until this
     * method sets them. Any failure inside the try block is rethrown unchecked, so the
     * preferences, helper inits, RAM figures and start time are then never set.
     */
    public static void init(final Context context) {
        CONTEXT = context;
        SLIDE_DATA_DIR = "/sdcard/slides/";
        FIRMWARE_DIR = "/sdcard/firmware/";
        APK_DIR = "/sdcard/apk/";
        SCREENSHOT_FILE_PATH = "/sdcard/Pictures/screenshot.jpg";
        ANDROID_VERSION = Build.VERSION.RELEASE;
        try {
            ANDROID_BUILD_NUMBER = Utils.getBuildNumber();
            // The FB prefix is removed, so a build such as FB10.08 is compared as 10.08. When
            // Version ranks it at or above 10.07, the full Chromium package is used instead of the
            // content shell.
            if (new Version(ANDROID_BUILD_NUMBER.replace("FB", "")).compareTo(new Version("10.07")) >= 0) {
                CHROME_PACKAGE = "org.chromium.chrome";
            }
            // Position 1 places Conscrypt ahead of every installed provider, so later provider
            // lookups prefer it.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2", Conscrypt.newProvider());
            // Null arguments make the context use the default key managers, trust managers and
            // source of randomness.
            sslContext.init(null, null, null);
            // Only HTTPS connections opened after this line pick up the TLSv1.2 factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            FileUtils.ensureDir(SLIDE_DATA_DIR);
            FileUtils.ensureDir(FIRMWARE_DIR);
            FileUtils.ensureDir(APK_DIR);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        SHARED_PREFERENCES = PreferenceManager.getDefaultSharedPreferences(context);
        Utils.init();
        DSLogger.init();
        NetworkUtils.init();
        TOTAL_RAM = Utils.getTotalRAM();
        AVAILABLE_RAM = Utils.getAvailableRAM();
        ORIENTATION = context.getResources().getConfiguration().orientation;
        START_TIME = new Date().getTime();
    }

    /**
     * Returns at once, and the fields stay null until the thread sets them. The commands run in
     * order, so if one throws, the fields after it keep their old values and no orientation
     * command is sent. The error is only logged.
     */
    public static void loadScreenInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HARDWARE_VERSION = SicpHelper.runGetCommand("GET_SICP_VERSION");
                    MODEL_NAME = SicpHelper.runGetCommand("GET_MODEL_NUMBER");
                    PLATFORM_NAME = SicpHelper.runGetCommand("GET_PLATFORM_LABEL") + " " + SicpHelper.runGetCommand("GET_PLATFORM_VERSION");
                    SERIAL_NUMBER = SicpHelper.runGetCommand("GET_SERIAL_CODE");
                    FIRMWARE_VERSION = SicpHelper.runGetCommand("GET_FW_VERSION");
                    // Sends the orientation that init recorded back to the display, with true
                    // meaning the device reported landscape.
                    SicpHelper.changeOrientation(ORIENTATION == Configuration.ORIENTATION_LANDSCAPE, false);
                } catch (Throwable t) {
                    DSLogger.addSlideLog("Failed to get screen information (e.g. model name, serial number, etc)", t);
                }
            }
        }).start();
    }
}
