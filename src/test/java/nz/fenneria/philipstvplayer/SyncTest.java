/*
 * Runs slide sync, information-bar sync, device-data push and remote commands end to end against a
 * SignageServer and a SicpDisplay over real sockets. Each test copies stubs/signage into a
 * temporary data folder and keeps server state in another. It also empties the slide folder,
 * resets the auth token and settings, then starts the display, server and service in that order.
 * Syncs are triggered by moving nextSlideSync into the past and waiting for the Next sync time log
 * line, so the tests rely on the service's own timer and on exact log texts. Logs are read under
 * the DSLogger class lock.
 */
package nz.fenneria.philipstvplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import nz.fenneria.philipstvplayer.helper.DSLogger;
import nz.fenneria.philipstvplayer.helper.RemoteCommandHelper;
import nz.fenneria.philipstvplayer.helper.UpdateHelper;
import nz.fenneria.philipstvplayer.util.FileUtils;
import standin.DisplayHost;
import standin.SicpDisplay;
import standin.SignageServer;

/** Slide sync, info-bar sync and device-data push, against the signage web service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class SyncTest {
    /**
     * The trailing slash matters: UpdateHelper's flagged-folder keys are this prefix plus the
     * folder name plus a slash, as in SLIDES + "999/".
     */
    static final String SLIDES = "/sdcard/slides/";
    /**
     * data holds the server's content (slides and schedule.txt); state holds its per-device files
     * such as deviceData.json.
     */
    private Path data, state;
    private SicpDisplay display;
    private SignageServer server;
    private ServiceController<DSService> service;

    @Before
    public void start() throws Throwable {
        data = Files.createTempDirectory("signage");
        state = Files.createTempDirectory("signage-state");
        // Copied so tests can edit and delete server files without touching the checked-in folder.
        copy(new File("stubs/signage").toPath(), data);
        FileUtils.deleteChildren(SLIDES);
        // Resets the auth token UpdateHelper holds, since each test runs a new server.
        UpdateHelper.resetAuthToken();
        Global.APP_SETTINGS = null;
        display = new SicpDisplay(5000).start();
        // Port 0 lets the server take any free port, which port() reads back.
        server = new SignageServer(0, data.toFile(), state.toFile()).start();
        service = Robolectric.buildService(DSService.class, new Intent("Start Service")).create().startCommand(0, 1);
    }

    @After
    public void stop() throws Throwable {
        service.destroy();
        // A sync the timer had begun ends against the server, so the next test starts idle.
        for (int i = 0; i < 300 && (DSService.isUpdatingSlides || DSService.isUpdatingInformationBar); i++)
            Thread.sleep(100);
        // The server and display stop only after the wait above, so a sync that was still running
        // doesn't hit closed sockets.
        server.stop();
        display.stop();
        // The temporary folders go last, once nothing can read them.
        FileUtils.delete(data.toString());
        FileUtils.delete(state.toString());
    }

    private static void copy(Path from, Path to) throws Throwable {
        // Only files are copied, with their parent folders made per file, so empty folders are
        // left out.
        try (Stream<Path> paths = Files.walk(from)) {
            // Casting paths::iterator to Iterable lets the stream be walked with for-each inside
            // the try that closes it.
            for (Path path : (Iterable<Path>) paths::iterator)
                if (!Files.isDirectory(path)) {
                    Files.createDirectories(to.resolve(from.relativize(path)).getParent());
                    Files.copy(path, to.resolve(from.relativize(path)));
                }
        }
    }

    private void setUp(String authCode) {
        // Points the app at this test's server; the timers pick the settings up on their next run.
        Global.APP_SETTINGS.domainName = "http://localhost:" + server.port();
        Global.APP_SETTINGS.authCode = authCode;
    }

    /** Lets the pull timer find the slide sync due, and waits for the sync to end. */
    private static List<String> sync() throws Throwable {
        // Cleared under the DSLogger class lock, the same lock waitForLog takes while reading.
        synchronized (DSLogger.class) {
            DSLogger.slideLogValues.clear();
        }
        // Date(0) puts the next sync in the past, so the pull timer starts one on its next check.
        Global.APP_SETTINGS.nextSlideSync = new Date(0);
        return waitForLog(DSLogger.slideLogValues, "Next sync time");
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 s, and returns a copy taken under the lock. Each
     * round also idles the main looper so posted work keeps running.
     */
    static List<String> waitForLog(List<String> log, String text) throws Throwable {
        for (int i = 0; i < 300; i++) {
            synchronized (DSLogger.class) {
                if (log.stream().anyMatch(line -> line.contains(text)))
                    return new ArrayList<>(log);
            }
            Thread.sleep(100);
            // What the app posts to its main thread runs here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no log line with '" + text + "' in " + log);
    }

    @Test
    public void saveAndSyncDownloadsTheScheduledSlides() throws Throwable {
        // Uses the overlay's Save and Sync button, so the settings come from the text fields
        // rather than from setUp.
        DSLogger.slideLogValues.clear();
        ((TextView) DisplayTest.overlay().findViewById(R.id.txtSiteURL)).setText("http://localhost:" + server.port());
        ((TextView) DisplayTest.overlay().findViewById(R.id.txtAuthCode)).setText("ABC123");
        DisplayTest.overlay().findViewById(R.id.btnSaveAndSync).performClick();
        List<String> log = waitForLog(DSLogger.slideLogValues, "Next sync time");

        String index = FileUtils.readAllText(SLIDES + "index.htm");
        assertTrue(index.contains("\"slides.xml\""));
        assertFalse(index.contains("http://localhost:8080/"));
        String slides = FileUtils.readAllText(SLIDES + "slides.xml");
        assertTrue(slides.contains("<location>101/index.htm</location>") && slides.contains("<name>Opening hours</name>"));
        // A slide file equals the server's copy byte for byte.
        assertEquals(FileUtils.readAllText(data + "/slides/101/style.css"), FileUtils.readAllText(SLIDES + "101/style.css"));
        assertTrue(new File(SLIDES + "102/images/clock.svg").exists());
        assertTrue(log.toString().contains("2 slides downloaded"));
        // Once the sync ends, nextSlideSync lies in the future.
        assertTrue(Global.APP_SETTINGS.nextSlideSync.after(new Date()));
    }

    @Test
    public void changedAndDeletedFilesAreAppliedAsAPartialUpdate() throws Throwable {
        setUp("ABC123");
        sync();
        // Waits 1.5 s after the first sync before changing the server's files.
        Thread.sleep(1500);
        Files.writeString(data.resolve("slides/101/style.css"), "body { background: #660000; }");
        Files.delete(data.resolve("slides/102/images/clock.svg"));

        List<String> log = sync();
        // Both slides already exist locally, one edited and one missing a file, so both count as
        // updated and Welcome is fetched as a partial download.
        assertTrue(log.toString().contains("Downloading Welcome (partial download)"));
        assertTrue(log.toString().contains("0 slides downloaded, 2 slides updated"));
        assertEquals("body { background: #660000; }\n", FileUtils.readAllText(SLIDES + "101/style.css"));
        assertFalse(new File(SLIDES + "102/images/clock.svg").exists());
        // Only the removed file goes; the other files of slide 102 stay.
        assertTrue(new File(SLIDES + "102/index.htm").exists());
    }

    @Test
    public void aSlideOf50000KbOrMoreIsFetchedFileByFile() throws Throwable {
        // Adds slide 103 with a 50000 KB video, the size in the test name, and makes schedule.txt
        // list only that slide.
        Files.createDirectories(data.resolve("slides/103"));
        Files.writeString(data.resolve("slides/103/slide.properties"), "title=Video wall\n");
        byte[] video = new byte[50000 * 1024];
        // The seeded Random gives the same bytes on every run.
        new Random(7).nextBytes(video);
        Files.write(data.resolve("slides/103/wall.mp4"), video);
        Files.writeString(data.resolve("schedule.txt"), "00:00-00:00 103\n");
        setUp("ABC123");

        List<String> log = sync();
        assertTrue(log.toString().contains("Downloading Video wall (individual files)"));
        assertEquals(video.length, new File(SLIDES + "103/wall.mp4").length());
        // Once done, the full file is in place and no .tmp file is left beside it.
        assertFalse(new File(SLIDES + "103/wall.mp4.tmp").exists());
    }

    @Test
    public void anUnscheduledFolderIsDeletedOnceFlaggedFor30Minutes() throws Throwable {
        // A folder no schedule names.
        FileUtils.ensureDir(SLIDES + "999");
        setUp("ABC123");
        sync();
        assertTrue(new File(SLIDES + "999").exists());
        // The flag table is a private static field of UpdateHelper, read by reflection. Scheduled
        // folder 101 must never be flagged.
        Hashtable<String, Date> flagged = ReflectionHelpers.getStaticField(UpdateHelper.class, "foldersToDeleteAndDateFlaggedToDelete");
        assertTrue(flagged.containsKey(SLIDES + "999/"));
        assertFalse(flagged.containsKey(SLIDES + "101/"));

        // Back-dating the flag by 30 minutes makes the next sync treat the wait as over. It
        // deletes 999 and keeps 101.
        flagged.put(SLIDES + "999/", new Date(System.currentTimeMillis() - 30 * 60 * 1000));
        assertTrue(sync().toString().contains("1 folder deleted"));
        assertFalse(new File(SLIDES + "999").exists());
        assertTrue(new File(SLIDES + "101").exists());
    }

    @Test
    public void aWrongAuthCodeLogsErrorCode3AndSyncsNothing() throws Throwable {
        setUp("WRONG");
        List<String> log = sync();
        // With a wrong code the log carries the service's error code and text, and nothing is
        // written to the slide folder.
        assertTrue(log.toString().contains("Error code 3: Incorrect auth code"));
        assertFalse(new File(SLIDES + "slides.xml").exists());
        assertFalse(new File(SLIDES + "101").exists());
    }

    @Test
    public void theInformationBarIsWrittenWithItsImagesAndEmptiedWhenDisabled() throws Throwable {
        DSLogger.informationBarLogValues.clear();
        setUp("ABC123");
        // The info-bar sync runs on its own timer once the settings point at the server, so the
        // test just waits for its log line.
        waitForLog(DSLogger.informationBarLogValues, "Info bar updated");
        String bar = FileUtils.readAllText(SLIDES + "informationBar.xml");
        assertTrue(bar.contains("<text>Welcome to the showroom</text>"));
        // Image paths are rewritten to local files under SLIDES + informationBar/, and the image
        // is stored there.
        assertTrue(bar.contains("<imageSrc>" + SLIDES + "informationBar/logo.svg</imageSrc>"));
        assertTrue(bar.contains("<BackgroundColour>#003366</BackgroundColour>"));
        assertTrue(new File(SLIDES + "informationBar/logo.svg").exists());

        // Disabling and saving rewrites informationBar.xml without any items.
        DisplayTest.overlay().findViewById(R.id.cbDisableInfoBar).performClick();
        DisplayTest.overlay().findViewById(R.id.btnSave).performClick();
        assertFalse(FileUtils.readAllText(SLIDES + "informationBar.xml").contains("<text>"));
    }

    @Test
    public void thePushIsKeptAndTheCommandsItReturnsRun() throws Throwable {
        setUp("ABC123");
        sync();
        // Both commands are queued for this display's serial and come back with its next push.
        server.queue(display.serial, "app_UpdateSettings", "{\"domainName\":\"http://localhost:" + server.port()
                + "\",\"authCode\":\"ABC123\",\"minutesBetweenSlideSyncs\":7,\"secondsBetweenInfoBarSyncs\":45}");
        server.queue(display.serial, "app_SyncSlides", "");
        // An off timer at 22:30 on Mondays on page 2.
        display.timerPages[2] = new byte[]{1, 0x18, 0x3c, 22, 30, 0, 0x02};
        DSLogger.slideLogValues.clear();
        // A known slide-log line that must reach the server in logs_slide.
        DSLogger.addSlideLog("Before the push");

        // The push writes deviceData.json into the server's folder for this serial. The loop waits
        // up to about 30 s for the file.
        File deviceData = new File(server.deviceFolder(display.serial), "deviceData.json");
        for (int i = 0; i < 300 && !deviceData.exists(); i++)
            Thread.sleep(100);
        String kept = Files.readString(deviceData.toPath());
        assertTrue(kept.contains("\"deviceInfo_serialNumber\":\"" + display.serial + "\""));
        assertTrue(kept.contains("\"deviceInfo_modelName\":\"" + display.model + "\""));
        assertTrue(kept.contains("OSD Rotation: Landscape, Image All: Off, Display Window 1(Main): Off\","));
        // No on timers, and one off timer read from page 2.
        assertTrue(kept.contains("\"power_displayMode\":\"Active\",\"power_onTimerList\":[],\"power_offTimerList\":[{"));
        assertTrue(kept.contains("\"monday\":true,") && kept.contains("\"page\":2,") && kept.contains("\"hour\":22,\"minute\":30}"));
        assertTrue(kept.contains("\"logs_slide\":[\"") && kept.contains(" - Before the push\""));
        // The settings update was queued before Sync slides, so 7 and 45 are in place by the time
        // that line is logged.
        waitForLog(DSLogger.slideLogValues, "Running remote command 'Sync slides'");
        assertEquals(7, Global.APP_SETTINGS.minutesBetweenSlideSyncs);
        assertEquals(45, Global.APP_SETTINGS.secondsBetweenInfoBarSyncs);
        // Waits for the commanded sync to finish.
        waitForLog(DSLogger.slideLogValues, "Next sync time");
    }

    @Test
    public void aCommandThatChecksForASyncStaysQueuedWhileOneRuns() throws Throwable {
        setUp("ABC123");
        // With the info bar disabled, no info-bar sync runs during this test.
        Global.APP_SETTINGS.disableInformationBar = true;
        sync();
        // No timer of the service runs beside the push below.
        service.destroy();
        server.queue(display.serial, "app_SyncSlides", "");
        // Flags a slide sync as running, so the pushed Sync slides command is refused and kept in
        // the queue.
        DSService.isUpdatingSlides = true;
        try {
            // pushData returns the server's commands, which are queued and run with no UI
            // callbacks.
            RemoteCommandHelper.queueCommands(UpdateHelper.pushData());
            RemoteCommandHelper.runQueuedCommands(new Hashtable<String, Runnable>());
        } finally {
            // Reset in finally, so the flag is cleared even if the push throws.
            DSService.isUpdatingSlides = false;
        }
        assertTrue(DSLogger.slideLogValues.toString().contains("cannot be run at the moment because the app is syncing slides"));

        DSLogger.slideLogValues.clear();
        // Running the queue again with no sync flagged runs the kept command and logs no refusal.
        RemoteCommandHelper.runQueuedCommands(new Hashtable<String, Runnable>());
        assertTrue(DSLogger.slideLogValues.toString().contains("Running remote command 'Sync slides'"));
        assertFalse(DSLogger.slideLogValues.toString(), DSLogger.slideLogValues.toString().contains("cannot be run"));
    }

    @Test
    public void deleteFilesAndSyncSlidesDownloadsTheSlidesAfresh() throws Throwable {
        setUp("ABC123");
        sync();
        // A file the server doesn't have, which the command must remove.
        FileUtils.writeAllText(SLIDES + "101/stale.txt", "left behind");
        synchronized (DSLogger.class) {
            DSLogger.slideLogValues.clear();
        }
        // The command deletes every slide file and then syncs, so both slides count as downloaded
        // rather than updated.
        DisplayTest.runRemoteCommand(service.get(), "app_DeleteFilesAndSyncSlides", "");
        assertTrue(waitForLog(DSLogger.slideLogValues, "Next sync time").toString().contains("2 slides downloaded"));
        assertFalse(new File(SLIDES + "101/stale.txt").exists());
        assertTrue(new File(SLIDES + "101/index.htm").exists());
    }

    @Test
    public void aScreenshotAskedForGoesWithTheNextPush() throws Throwable {
        setUp("ABC123");
        sync();
        DisplayTest.runRemoteCommand(service.get(), "custom_SendScreenshot", "");
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The screenshot request is the last broadcast sent.
        Intent screenshot = broadcasts.get(broadcasts.size() - 1);
        assertEquals("php.intent.action.TAKE_SCREENSHOT", screenshot.getAction());
        // DisplayHost.takeScreenshot writes an image at the path carried in the filePath extra.
        DisplayHost.takeScreenshot(screenshot.getStringExtra("filePath"));
        byte[] image = Files.readAllBytes(new File(Global.SCREENSHOT_FILE_PATH).toPath());

        UpdateHelper.pushData();
        // The next push uploads that image as screenshot.jpg in the server's folder for this
        // display.
        assertArrayEquals(image, Files.readAllBytes(new File(server.deviceFolder(display.serial), "screenshot.jpg").toPath()));
    }
}
