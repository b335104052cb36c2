/*
 * Builds a snapshot of the display's state entirely in the constructor. It reads uptime and
 * version data from Global, video settings and identity values from SicpHelper, memory and CPU
 * details from Utils, and the current slide and information bar logs from DSLogger. Identity
 * values are cached in Global after a non-empty read, so later snapshots skip those device
 * queries. Any screenshot file left at Global.SCREENSHOT_FILE_PATH is read and deleted, and a new
 * capture may be started for a later snapshot. A failure is logged and ends collection, leaving
 * the remaining fields at their defaults.
 */
package nz.fenneria.philipstvplayer.model;

import android.text.Html;
import android.text.TextUtils;

import java.util.Date;

import nz.fenneria.philipstvplayer.Global;
import nz.fenneria.philipstvplayer.helper.DSLogger;
import nz.fenneria.philipstvplayer.helper.SicpHelper;
import nz.fenneria.philipstvplayer.helper.UpdateHelper;
import nz.fenneria.philipstvplayer.util.DateUtils;
import nz.fenneria.philipstvplayer.util.FileUtils;
import nz.fenneria.philipstvplayer.util.NetworkUtils;
import nz.fenneria.philipstvplayer.util.Utils;

public class DeviceData {

    public Date lastUpdated;
    public RemoteAppSettings settings;

    public int custom_UptimeInMinutes;
    public String custom_appVersion = "";
    public String custom_buildTime = "";
    public String[] logs_slide;
    public String[] logs_informationBar;

    public String configuration_contrast = "";
    public String configuration_brightness = "";
    public String configuration_color = "";
    public String configuration_tint = "";
    public String configuration_sharpness = "";
    public String configuration_blackLevel = "";

    public String deviceInfo_wiredState = "";
    public String deviceInfo_wiredMethod = "";
    public String deviceInfo_wiredIpAddress = "";
    public String deviceInfo_wiredNetmask = "";
    public String deviceInfo_wiredDns1 = "";
    public String deviceInfo_wiredDns2 = "";

    public String deviceInfo_wifiState = "";
    public String deviceInfo_wifiMethod = "";
    public String deviceInfo_wifiIpAddress = "";
    public String deviceInfo_wifiNetmask = "";
    public String deviceInfo_wifiDns1 = "";
    public String deviceInfo_wifiDns2 = "";
    public String deviceInfo_wifiSignalStrength = "";

    public String deviceInfo_hardwareVersion = "";
    public String deviceInfo_modelName = "";
    public String deviceInfo_platformName = "";
    public String deviceInfo_serialNumber = "";
    public String deviceInfo_firmwareVersion = "";
    public String deviceInfo_memoryTotal = "";
    public String deviceInfo_memoryFree = "";

    public String deviceInfo_cpuModel = "";

    public String deviceInfo_android_build_number = "";
    public String deviceInfo_android_version = "";

    public String deviceInfo_osdResolution = "";
    public boolean deviceInfo_isInternetConnectionAvailable;

    public String inputSource_inputSourceOptions = "";
    public String inputSource_currentInputSource = "";

    public String signage_base64Screenshot = "";
    public String signage_displayOrientation = "";

    public String power_wakeOnLan = "";
    public String power_displayMode = "";

    public OnOffTimer[] power_onTimerList;
    public OnOffTimer[] power_offTimerList;

    public DeviceData() {
        try {
            lastUpdated = new Date();
            settings = new RemoteAppSettings();
            // Milliseconds since Global.START_TIME are divided by 1000 and then 60 using integer
            // division, so 150,000 ms gives 2, not 2.5.
            custom_UptimeInMinutes = (int) ((new Date().getTime() - Global.START_TIME) / 1000 / 60);
            custom_appVersion = Global.APP_VERSION + (Global.DEV_MODE ? " (dev mode)" : "");
            custom_buildTime = Global.APP_BUILDTIME;

            byte[] response = SicpHelper.runCommand("GET_VIDEO_PARAMETERS");
            // The fields are filled only when the reply has at least six bytes; a shorter or null
            // reply leaves all six as "". The byte order is brightness, color, contrast,
            // sharpness, tint, black level, which differs from the field declaration order. Java
            // bytes are signed, so each value prints as -128 to 127.
            if(response != null && response.length >= 6) {
                configuration_brightness = String.valueOf(response[0]);
                configuration_color = String.valueOf(response[1]);
                configuration_contrast = String.valueOf(response[2]);
                configuration_sharpness = String.valueOf(response[3]);
                configuration_tint = String.valueOf(response[4]);
                configuration_blackLevel = String.valueOf(response[5]);
            }

            deviceInfo_isInternetConnectionAvailable = NetworkUtils.isNetworkAvailable();
            NetworkUtils.loadNetworkInfo(this);
            // The device is queried only while the cached Global value is empty. An empty reply is
            // therefore retried on the next snapshot, and a non-empty one is reused afterwards.
            if(TextUtils.isEmpty(Global.HARDWARE_VERSION)) Global.HARDWARE_VERSION = SicpHelper.runGetCommand("GET_SICP_VERSION");          // Only get from device if haven't got it from Global class already
            deviceInfo_hardwareVersion = Global.HARDWARE_VERSION;
            if(TextUtils.isEmpty(Global.MODEL_NAME)) Global.MODEL_NAME = SicpHelper.runGetCommand("GET_MODEL_NUMBER");
            deviceInfo_modelName = Global.MODEL_NAME;
            // Joins two queries with a space, so "A" and "B" give "A B". Because the joined text
            // always contains that space, it is never empty once set and is cached after the first
            // attempt, even if both queries return empty.
            if(TextUtils.isEmpty(Global.PLATFORM_NAME)) Global.PLATFORM_NAME = SicpHelper.runGetCommand("GET_PLATFORM_LABEL") + " " + SicpHelper.runGetCommand("GET_PLATFORM_VERSION");
            deviceInfo_platformName = Global.PLATFORM_NAME;
            if(TextUtils.isEmpty(Global.SERIAL_NUMBER)) Global.SERIAL_NUMBER = SicpHelper.runGetCommand("GET_SERIAL_CODE");
            deviceInfo_serialNumber = Global.SERIAL_NUMBER;
            if(TextUtils.isEmpty(Global.FIRMWARE_VERSION)) Global.FIRMWARE_VERSION = SicpHelper.runGetCommand("GET_FW_VERSION");
            deviceInfo_firmwareVersion = Global.FIRMWARE_VERSION;
            deviceInfo_android_build_number = Global.ANDROID_BUILD_NUMBER;
            deviceInfo_android_version = Global.ANDROID_VERSION;

            deviceInfo_memoryTotal = String.valueOf(Utils.getTotalRAM());
            deviceInfo_memoryFree = String.valueOf(Utils.getAvailableRAM());
            deviceInfo_cpuModel = Utils.getCPUInfo();

            inputSource_inputSourceOptions = SicpHelper.getInputSourceOptions();
            inputSource_currentInputSource = SicpHelper.getCurrentInputSource();

            // Take screenshot
            if(FileUtils.exists(Global.SCREENSHOT_FILE_PATH)) {
                // Read previous screenshot
                signage_base64Screenshot = Utils.fileToBase64(Global.SCREENSHOT_FILE_PATH);
                // Delete old screenshot
                FileUtils.delete(Global.SCREENSHOT_FILE_PATH);
            }
            // Start new screenshot for next time
            if (UpdateHelper.nextScreenCaptureTime == null || UpdateHelper.nextScreenCaptureTime.compareTo(new Date()) <= 0) {
                // Runs only when no capture time is recorded or the recorded time has passed. The
                // time then moves MINUTES_BETWEEN_SCREENSHOT_CAPTURE minutes ahead, so captures
                // are spaced at least that far apart across snapshots.
                Utils.takeScreenShot();
                UpdateHelper.nextScreenCaptureTime = DateUtils.addMinutes(new Date(), Global.MINUTES_BETWEEN_SCREENSHOT_CAPTURE);
            }
            // Get display orientation
            signage_displayOrientation = SicpHelper.getDisplayOrientation();

            // Power
            power_displayMode = SicpHelper.getPowerState();

            SicpHelper.getOnOffTimerLists(this);

            // Logs
            logs_slide = DSLogger.slideLogValues.toArray(new String[0]);
            // Escapes each copied log line in place, so '<' becomes "&lt;". The source log lists
            // are left unchanged.
            for(int i = 0; i < logs_slide.length; i++) logs_slide[i] = Html.escapeHtml(logs_slide[i]);

            logs_informationBar = DSLogger.informationBarLogValues.toArray(new String[0]);
            for(int i = 0; i < logs_informationBar.length; i++) logs_informationBar[i] = Html.escapeHtml(logs_informationBar[i]);
        }
        catch(Throwable ex) {
            // Catching Throwable means even Errors from device queries are logged instead of
            // leaving the constructor. The object is still created with whatever was set before
            // the failure.
            DSLogger.addSlideDebugLog("Failed to collect device data", ex);
        }
    }
}
