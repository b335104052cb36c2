/*
 * Downloads a replacement APK on a background thread, waits until DSService reports no slide,
 * information-bar or file-deletion work in progress, then relaunches MainActivity with the "Update
 * APK" action. A static isUpdating flag makes a second start call only log a message while a
 * worker thread is running. The flag is cleared when the thread ends, whether the update succeeded
 * or failed.
 */
package nz.fenneria.philipstvplayer.helper;

import android.content.Intent;

import nz.fenneria.philipstvplayer.DSService;
import nz.fenneria.philipstvplayer.Global;
import nz.fenneria.philipstvplayer.MainActivity;
import nz.fenneria.philipstvplayer.util.FileUtils;
import nz.fenneria.philipstvplayer.util.Utils;

public class AppUpdater {
    /**
     * Chosen once, when the class loads, from Global.DEV_MODE; dev builds pull from the testing
     * path.
     */
    private final static String apkUrl = Global.DEV_MODE
            ? "https://download.vendor.example/Philips/APK/testing/app.apk"
            : "https://download.vendor.example/Philips/APK/app.apk";

    private static boolean isUpdating;

    public static void start() {
        if (isUpdating) {
            DSLogger.addSlideLog("An app update is already in progress");
        } else {
            // Set before the thread is created, so a start call made right after this one already
            // sees it and returns without spawning a second worker.
            isUpdating = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DSLogger.addSlideLog("Downloading APK...");
                        // The download starts immediately and runs alongside slide and info bar
                        // work; only the install step below waits for that work to finish.
                        FileUtils.downloadFile(apkUrl, Global.APK_DIR + "app.apk");

                        // wait for slides & information bar updates and file deletion to finish
                        while (DSService.isUpdatingSlides || DSService.isUpdatingInformationBar || DSService.isDeletingFiles) {
                            DSLogger.addSlideLog("Waiting for the app to finish updating slides, updating info bar or deleting files...");
                            // Polls every five seconds with no upper bound, so the thread keeps
                            // waiting for as long as any of the three DSService flags stays set.
                            Thread.sleep(5000);
                        }

                        DSLogger.addSlideLog("Installing APK...");

                        Utils.killChrome(false);

                        // give time for chrome to be closed totally
                        Thread.sleep(3000);

                        // start the main activity with the "Update APK" action to install the APK
                        Intent intent = new Intent(Global.CONTEXT, MainActivity.class);
                        intent.setAction("Update APK");
                        // Android requires this flag when an activity is started from a context
                        // that is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Global.CONTEXT.startActivity(intent);

                    } catch (Throwable e) {
                        // Catching Throwable means a failed download, an interrupted sleep or a
                        // failed launch is logged here, never thrown out of the thread.
                        DSLogger.addSlideLog("Failed to update app", e);
                    }
                    // Reached on both the success and the failure path, because the catch above
                    // swallows every error.
                    isUpdating = false;
                }
            }).start();
        }
    }
}
