/*
 * Downloads a firmware package for this TV model and broadcasts an install request, on a
 * background thread guarded by a static isUpdating flag. The worker fetches a JSON list of
 * firmware entries and picks the first whose modelNames matches Global.MODEL_NAME. It compares
 * that entry's fileSize, version and date with the entry saved in shared preferences, to decide
 * whether an existing update.zip is resumed or deleted. It then saves the new entry, downloads in
 * chunks, waits for DSService slide, info bar and deletion work to finish, and sends the
 * broadcast. Any failure is logged to the slide log and the flag is cleared.
 */
package nz.fenneria.philipstvplayer.helper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Date;

import nz.fenneria.philipstvplayer.DSService;
import nz.fenneria.philipstvplayer.Global;
import nz.fenneria.philipstvplayer.model.DSException;
import nz.fenneria.philipstvplayer.model.FirmwareInfo;
import nz.fenneria.philipstvplayer.util.FileUtils;
import nz.fenneria.philipstvplayer.util.Utils;

public class FirmwareUpdater {
    /**
     * Chosen once, when the class loads, from Global.DEV_MODE.
     */
    private static final String firmwareJsonUrl = Global.DEV_MODE
            ? "https://download.vendor.example/Philips/FW/testing/firmwareUrls.json"
            : "https://download.vendor.example/Philips/FW/firmwareUrls.json";

    private static boolean isUpdating;

    public static void start() {
        if (isUpdating) {
            DSLogger.addSlideLog("A firmware update is already in progress");

        } else {
            isUpdating = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirmwareInfo newFirmwareInfo = getFirmwareInfo();

                        // validate the firmware info retrieved from firmwareUrls.json
                        if (newFirmwareInfo == null || TextUtils.isEmpty(newFirmwareInfo.firmwareUrl)) {
                            // Thrown as DSException so the slide log shows this text itself, with
                            // no stack trace even in debug mode.
                            throw new DSException("Please check that " + firmwareJsonUrl + " has an entry for TV model name " + Global.MODEL_NAME);

                        } else if (TextUtils.isEmpty(newFirmwareInfo.fileSize)) {
                            // fileSize is required because it sets the size passed to the chunked
                            // download.
                            throw new DSException("Please set 'fileSize' value (in bytes) for the firmware in " + firmwareJsonUrl);
                        }

                        // check if the downloaded firmware info differs from the saved firmware settings
                        boolean isResumingIncompleteDownload = false;
                        FirmwareInfo oldFirmwareInfo = loadFirmwareSettings();

                        // Resuming needs all three fields to match. A null old entry, whether
                        // nothing was saved or it failed to load, counts as different firmware.
                        if (oldFirmwareInfo == null
                                || !Utils.areStringsEqual(oldFirmwareInfo.fileSize, newFirmwareInfo.fileSize)
                                || !Utils.areStringsEqual(oldFirmwareInfo.version, newFirmwareInfo.version)
                                || !Utils.areStringsEqual(oldFirmwareInfo.date, newFirmwareInfo.date)) {

                            // delete existing update.zip because it contains different firmware
                            if (FileUtils.exists(Global.FIRMWARE_DIR + "update.zip")) {
                                FileUtils.delete(Global.FIRMWARE_DIR + "update.zip");
                            }
                        } else {
                            // resume an incomplete download of the same firmware
                            isResumingIncompleteDownload = true;
                        }

                        // Saved before downloading, so if the download stops partway, the next run
                        // finds matching settings and resumes instead of deleting update.zip.
                        saveFirmwareSettings(newFirmwareInfo);

                        // download the firmware in chunks
                        long firmwareFileSize = Long.valueOf(newFirmwareInfo.fileSize.replace(",", ""));
                        // Commas are stripped and the size is divided down to whole kilobytes,
                        // e.g. "1,048,576" becomes 1048576 bytes, then 1024. A non-numeric
                        // fileSize throws NumberFormatException, which the catch below logs.
                        FileUtils.downloadFile(
                                newFirmwareInfo.firmwareUrl,
                                Global.FIRMWARE_DIR + "update.zip",
                                (int) (firmwareFileSize / 1024), // firmwareFileSize in bytes (and we use kb)
                                "Downloading firmware...",
                                5,
                                isResumingIncompleteDownload);

                        // wait for slides & information bar updates and file deletion to finish
                        while (DSService.isUpdatingSlides || DSService.isUpdatingInformationBar || DSService.isDeletingFiles) {
                            DSLogger.addSlideLog("Waiting for the app to finish updating slides/info bar or deleting files...");
                            // Polls every five seconds with no upper bound before installing.
                            Thread.sleep(5000);
                        }

                        // install the firmware
                        DSLogger.addSlideLog("Installing firmware...");
                        installFirmware();

                    } catch (Throwable t) {
                        DSLogger.addSlideLog("Failed to update firmware", t);
                    }
                    isUpdating = false;
                }
            }).start();
        }
    }

    /**
     * Sends a broadcast with the zip path as the "filePath" extra and does not wait for any reply,
     * so the worker ends once the broadcast is sent.
     */
    private static void installFirmware() {
        Intent intent = new Intent();
        intent.setAction("php.intent.action.UPDATE_FW");
        intent.putExtra("filePath", Global.FIRMWARE_DIR + "update.zip");
        Global.CONTEXT.sendBroadcast(intent);
    }

    /**
     * The current time in milliseconds goes into the query string so each request URL differs and
     * a cached older copy is not served. Returns the first entry with a matching model name, or
     * null when no entry matches.
     */
    public static FirmwareInfo getFirmwareInfo() throws Throwable {
        FileUtils.downloadFile(firmwareJsonUrl + "?ticks=" + new Date().getTime(), Global.FIRMWARE_DIR + "firmwareUrls.json");

        FirmwareInfo[] firmwareInfos = Utils.jsonToObject(
                FileUtils.readAllText(Global.FIRMWARE_DIR + "firmwareUrls.json"),
                FirmwareInfo[].class);

        for (int i = 0; i < firmwareInfos.length; i++) {
            for (int j = 0; j < firmwareInfos[i].modelNames.length; j++) {
                if (Utils.areStringsEqual(firmwareInfos[i].modelNames[j], Global.MODEL_NAME, true)) {
                    return firmwareInfos[i];
                }
            }
        }
        return null;
    }

    /**
     * Errors are logged, not rethrown, so start goes on to download even when saving fails; the
     * next run would then treat the firmware as different.
     */
    public static synchronized void saveFirmwareSettings(FirmwareInfo firmwareInfo) {
        try {
            SharedPreferences.Editor editor = Global.SHARED_PREFERENCES.edit();
            editor.putString("firmware", Utils.objectToJson(firmwareInfo));
            editor.commit();
        } catch (Throwable t) {
            DSLogger.addSlideLog("Failed to save firmware settings", t);
        }
    }

    /**
     * Returns null when nothing is saved or the stored JSON can't be parsed; start treats both
     * cases as new firmware and deletes update.zip.
     */
    public static FirmwareInfo loadFirmwareSettings() {
        try {
            String firmwareSettings = Global.SHARED_PREFERENCES.getString("firmware", null);
            if (firmwareSettings != null) {
                return Utils.jsonToObject(firmwareSettings, FirmwareInfo.class);
            }
        } catch (Throwable t) {
            DSLogger.addSlideLog("Failed to load firmware settings", t);
        }
        return null;
    }
}
