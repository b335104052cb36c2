/*
 * Checks that remote commands make the app download an APK or firmware from a separate vendor host
 * process and hand the file on by broadcast, that a partial firmware file is resumed, that a
 * partial file is replaced correctly when the server sends the whole page, and that a model
 * missing from the firmware list gets nothing. Before each test, setup builds and destroys
 * DSService to initialise the app and clears the slide log. It then starts the host as a child JVM
 * on port 443 with a keystore, waits for the host's ready line, empties the APK and firmware
 * folders and sets the model name. Teardown kills the host.
 */
package nz.fenneria.philipstvplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import nz.fenneria.philipstvplayer.helper.DSLogger;
import nz.fenneria.philipstvplayer.helper.FirmwareUpdater;
import nz.fenneria.philipstvplayer.model.FirmwareInfo;
import nz.fenneria.philipstvplayer.util.FileUtils;
import standin.SignageServer;
import standin.VendorHost;

/** App and firmware updates from the vendor download host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Holds the expected bytes: the host serves stubs/vendor, and its Philips subfolder matches
     * the /Philips/ path in the download URLs.
     */
    static final File VENDOR = new File("stubs/vendor/Philips");
    /**
     * Receives the host's merged stdout and stderr; setup polls it for the ready line, and the
     * resume test reads the range the host logged.
     */
    static final File VENDOR_LOG = new File("target/vendor/host.log");
    private Process vendor;

    @Before
    public void start() throws Exception {
        // The service sets the app up; its timers are not needed here.
        Robolectric.buildService(DSService.class, new Intent("Start Service")).create().destroy();
        // Cleared so that failure messages and log waits see only this test's lines.
        DSLogger.slideLogValues.clear();
        // In a process of its own, as on the display.
        vendor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                VendorHost.class.getName(), "443", "stubs/vendor", "target/vendor/keystore.p12")
                .redirectErrorStream(true).redirectOutput(VENDOR_LOG).start();
        // There is no timeout here. redirectOutput truncates the file when the process starts, so
        // a ready line left by an earlier test cannot end this wait early.
        while (!Files.readString(VENDOR_LOG.toPath()).contains("download host stand-in on"))
            Thread.sleep(100);
        // Emptied so that a file from an earlier test cannot pass as downloaded or as a partial
        // download.
        FileUtils.deleteChildren(Global.APK_DIR);
        FileUtils.deleteChildren(Global.FIRMWARE_DIR);
        // Matches the FW/10BDL4151T folder whose update.zip the firmware test compares against.
        Global.MODEL_NAME = "10BDL4151T";
    }

    @After
    public void stop() throws Exception {
        vendor.destroy();
        // Waiting for the process to exit frees port 443 before the next test's host tries to bind
        // it.
        vendor.waitFor();
    }

    /**
     * Polls up to 200 times, 100 ms apart (about 20 s), and returns the first broadcast with the
     * action. Between polls it idles the main looper so that posted work can run and send the
     * broadcast. On timeout the error carries the slide log.
     */
    private static Intent broadcast(String action) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if (action.equals(intent.getAction()))
                    return intent;
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no broadcast " + action + " in " + DSLogger.slideLogValues);
    }

    @Test
    public void upgradeApplicationDownloadsTheApkAndHandsItToTheDisplay() throws Throwable {
        DisplayTest.runRemoteCommand("storage_upgradeApplication", "");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent install = null;
        // Waits up to 100 polls of 100 ms for the command to start an activity.
        for (int i = 0; i < 100 && install == null; i++) {
            Thread.sleep(100);
            install = app.getNextStartedActivity();
        }
        assertEquals(DSLogger.slideLogValues.toString(), "Update APK", install.getAction());
        // Robolectric records started activities without running them, so the test launches
        // MainActivity with that intent itself, and the UPDATE_APK broadcast should follow.
        Robolectric.buildActivity(MainActivity.class, install).setup();

        Intent update = broadcast("php.intent.action.UPDATE_APK");
        assertEquals("/sdcard/apk/app.apk", update.getStringExtra("filePath"));
        // A byte-for-byte match with the vendor's APK/app.apk shows that the whole file arrived
        // unchanged.
        assertArrayEquals(Files.readAllBytes(new File(VENDOR, "APK/app.apk").toPath()), Files.readAllBytes(new File("/sdcard/apk/app.apk").toPath()));
    }

    @Test
    public void updateFirmwareResumesAPartlyDownloadedFile() throws Throwable {
        // Parses the same firmware list the host serves and saves its first entry through
        // FirmwareUpdater before the command runs.
        FirmwareInfo[] list = nz.fenneria.philipstvplayer.util.Utils.jsonToObject(
                new String(Files.readAllBytes(new File(VENDOR, "FW/firmwareUrls.json").toPath())), FirmwareInfo[].class);
        FirmwareUpdater.saveFirmwareSettings(list[0]);
        byte[] firmware = Files.readAllBytes(new File(VENDOR, "FW/10BDL4151T/update.zip").toPath());
        // Leaves the first 3000 bytes of the real firmware as a partial download. For a
        // 10,000-byte file, the host should then log "bytes=3000- -> 7000 bytes".
        Files.write(new File(Global.FIRMWARE_DIR + "update.zip").toPath(), Arrays.copyOf(firmware, 3000));

        DisplayTest.runRemoteCommand("custom_UpdateFirmware", "");
        Intent update = broadcast("php.intent.action.UPDATE_FW");
        assertEquals(Global.FIRMWARE_DIR + "update.zip", update.getStringExtra("filePath"));
        assertArrayEquals(firmware, Files.readAllBytes(new File(Global.FIRMWARE_DIR + "update.zip").toPath()));
        // The host's log proves the request asked for a range from byte 3000 and got only the
        // remainder, not the whole file.
        assertTrue(Files.readString(VENDOR_LOG.toPath()).contains("update.zip bytes=3000- -> " + (firmware.length - 3000) + " bytes"));
    }

    @Test
    public void aResumeFromAServerThatIgnoresTheRangeKeepsOnlyTheWholeFile() throws Throwable {
        SignageServer server = new SignageServer(0, new File("stubs/signage"), new File("target/signage-range")).start();
        try {
            byte[] page = Files.readAllBytes(new File("stubs/signage/slides/101/index.htm").toPath());
            String path = Global.FIRMWARE_DIR + "index.htm";
            // The assertion requires the file to end up as the page alone, not as these 50 bytes
            // followed by a full response.
            Files.write(new File(path).toPath(), Arrays.copyOf(page, 50));
            FileUtils.downloadFile("http://localhost:" + server.port() + "/Download/SlideFile.ashx?slideId=101&path=index.htm", path, 0, null, 20, true);
            assertArrayEquals(page, Files.readAllBytes(new File(path).toPath()));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void aModelMissingFromTheListDownloadsNothing() throws Throwable {
        Global.MODEL_NAME = "65BDL3000Q";
        DSLogger.slideLogValues.clear();
        DisplayTest.runRemoteCommand("custom_UpdateFirmware", "");
        // Waits for the log line that starts the explanation; the assertion then checks that it
        // names both the list URL and the model.
        List<String> log = SyncTest.waitForLog(DSLogger.slideLogValues, "Please check that");
        assertEquals(true, log.toString().contains("https://download.vendor.example/Philips/FW/firmwareUrls.json has an entry for TV model name 65BDL3000Q"));
        // The firmware folder was emptied in setup, so any update.zip here would have come from
        // this command.
        assertFalse(new File(Global.FIRMWARE_DIR + "update.zip").exists());
    }
}
