/*
 * Drives the service's overlay window through key presses and clicks. It checks the views, stored
 * preferences, toasts, started activities and broadcasts that follow. Before each test starts a
 * new DSService, it registers storage stats, empties the slide folder, and clears APP_SETTINGS and
 * DEBUG_MODE, so settings come from the service's own start. press, view and text look the overlay
 * up afresh on every call, because Back can remove it. Timed behaviour is checked by sleeping real
 * time and then idling the main looper, since the overlay's timer and background work run beside
 * the test thread.
 */
package nz.fenneria.philipstvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import nz.fenneria.philipstvplayer.helper.DSLogger;
import nz.fenneria.philipstvplayer.util.FileUtils;

/** The overlay's panels and buttons, and the remote commands that act on the display itself. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class OverlayTest {
    private ServiceController<DSService> service;
    /**
     * Shadow of the application, which records started activities and sent broadcasts for the
     * whole test.
     */
    private ShadowApplication app;

    @Before
    public void start() throws Throwable {
        app = shadowOf(RuntimeEnvironment.getApplication());
        // The display's storage, as the host gives it: 15 GB in all, 3 GB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4000000, 1000000, 1000000);
        // Empties the slide folder shared with SyncTest, so files from earlier tests don't show up
        // in the delete and reboot checks.
        FileUtils.deleteChildren(SyncTest.SLIDES);
        // Nulled so the service builds fresh settings at start instead of reusing another test's.
        Global.APP_SETTINGS = null;
        Global.DEBUG_MODE = false;
        service = Robolectric.buildService(DSService.class, new Intent("Start Service")).create().startCommand(0, 1);
        // Cleared after the service starts, so start-up log lines don't count toward the log
        // asserts.
        DSLogger.slideLogValues.clear();
    }

    @After
    public void stop() {
        service.destroy();
    }

    /**
     * Sends a full press, down then up, straight to the overlay view rather than through an
     * activity.
     */
    private static void press(int keyCode) {
        DisplayTest.overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        DisplayTest.overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static View view(int id) {
        return DisplayTest.overlay().findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Lets the overlay's one-second timer tick and its updates reach the views. */
    private static void tick() throws InterruptedException {
        // 1200 ms is just over one tick of the one-second timer. The idle then lets the posted
        // view updates run.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStartedActivity() throws InterruptedException {
        // Polls up to 50 times at 100 ms, idling the main looper each round, since the activity
        // may be started from posted work. It returns null if nothing started within about 5 s.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedActivity();
            if (intent != null)
                return intent;
            Thread.sleep(100);
        }
        return null;
    }

    private List<String> broadcasts() {
        // Only the actions are compared, in the order they were sent.
        return app.getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void settingsPanelShowsSavesAndCloses() {
        // APP_SETTINGS already exists after the service start, and values set here appear when the
        // panel opens.
        Global.APP_SETTINGS.domainName = "http://localhost:8080";
        Global.APP_SETTINGS.authCode = "OLD";
        Global.APP_SETTINGS.username = "demo";
        // The yellow programme key opens the Settings panel.
        press(KeyEvent.KEYCODE_PROG_YELLOW);
        assertEquals(View.VISIBLE, view(R.id.appUI).getVisibility());
        assertEquals("Settings", text(R.id.txtSettingsTitle));
        assertEquals("http://localhost:8080", text(R.id.txtSiteURL));
        assertEquals("OLD", text(R.id.txtAuthCode));
        // With an auth code present, the auth-code row shows and the username/password row is
        // hidden, even though a username is set.
        assertEquals(View.VISIBLE, view(R.id.layAuthcode).getVisibility());
        assertEquals(View.GONE, view(R.id.layUsernamePass).getVisibility());

        ((TextView) view(R.id.txtAuthCode)).setText("NEW");
        ((TextView) view(R.id.txtSyncMins)).setText("");
        ((TextView) view(R.id.txtInfoBarSyncSecs)).setText("");
        // Saving in auth-code mode writes the settings as JSON under app_settings in the default
        // preferences. The username comes out null, and the emptied minute and second fields fall
        // back to 5 and 30.
        view(R.id.btnSave).performClick();
        String stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("app_settings", "");
        assertTrue(stored.contains("\"authCode\":\"NEW\""));
        assertTrue(stored.contains("\"username\":null"));
        assertTrue(stored.contains("\"minutesBetweenSlideSyncs\":5"));
        assertTrue(stored.contains("\"secondsBetweenInfoBarSyncs\":30"));

        // The checkbox swaps the form over to username and password.
        view(R.id.cbEnterSNPass).performClick();
        assertEquals(View.GONE, view(R.id.layAuthcode).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layUsernamePass).getVisibility());

        // Close hides the panel as INVISIBLE, not GONE, and the overlay window stays.
        view(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, view(R.id.appUI).getVisibility());
    }

    @Test
    public void logsPanelShowsUptimeStorageAndLogsEachSecond() throws Exception {
        DSLogger.addSlideLog("First line");
        // The blue programme key opens the Logs panel, which hides the settings section.
        press(KeyEvent.KEYCODE_PROG_BLUE);
        assertEquals("Logs", text(R.id.txtSettingsTitle));
        assertEquals(View.GONE, view(R.id.settingsUI).getVisibility());
        tick();
        // Uptime is shown in whole minutes, so it is 0 just after start.
        assertEquals("Uptime: 0 minutes", text(R.id.txtUptime));
        // The registered stats give 1000000 free of 4000000 blocks, a 25% ratio. The expected 20%
        // instead equals 3/15, the whole-GB figures shown.
        assertEquals("Storage: 3 GB (20%) free of 15 GB", text(R.id.txtStorage));
        assertTrue(text(R.id.txtSlideLog).contains("First line"));
        // The performance line stays hidden because DEBUG_MODE was cleared in start.
        assertEquals(View.GONE, view(R.id.txtPerformance).getVisibility());

        DSLogger.addSlideLog("Second line");
        tick();
        // The log view is refreshed on each tick, so a line added later appears after the next
        // one.
        assertTrue(text(R.id.txtSlideLog).contains("Second line"));
        view(R.id.btnClose2).performClick();
        assertEquals(View.INVISIBLE, view(R.id.appUI).getVisibility());
    }

    @Test
    public void backTwiceWithinThreeSecondsRemovesTheOverlay() {
        // The first Back only shows a toast. A second Back within three seconds removes the whole
        // overlay window.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        press(KeyEvent.KEYCODE_BACK);
        ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl) shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.view.WindowManager.class));
        assertTrue(windowManager.getViews().stream().noneMatch(view -> view.findViewById(R.id.appUI) != null));
    }

    @Test
    public void deleteFilesEmptiesTheSlideFolderAndEnablesTheButtonsAgain() throws Throwable {
        FileUtils.ensureDir(SyncTest.SLIDES + "101");
        FileUtils.writeAllText(SyncTest.SLIDES + "101/index.htm", "slide");
        view(R.id.btnDeleteFiles).performClick();
        // While deleting, the button reads Deleting... and Save is disabled. The work finishes
        // later, so the loop polls until the button is enabled again, about 5 s at most.
        assertEquals("Deleting...", text(R.id.btnDeleteFiles));
        assertFalse(view(R.id.btnSave).isEnabled());
        for (int i = 0; i < 50 && view(R.id.btnDeleteFiles).isEnabled() == false; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Every child of the slide folder is gone, not just the slide folder that was created.
        assertEquals(0, new File(SyncTest.SLIDES).list().length);
        assertEquals("Delete Files", text(R.id.btnDeleteFiles));
        assertTrue(view(R.id.btnSave).isEnabled());
    }

    @Test
    public void restartChromeOpensTheSlidesInTheBrowser() throws Exception {
        // Clears earlier activity starts, so the first one found is the restart.
        app.clearNextStartedActivities();
        view(R.id.btnRestartChrome).performClick();
        Intent restart = nextStartedActivity();
        assertEquals("Restart Chrome", restart.getAction());
        // Feeding the Restart Chrome intent to MainActivity is what launches the browser.
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        Intent browser = nextStartedActivity();
        // The browser is sent to the local web server's index.htm, in the org.chromium.chrome
        // package.
        assertEquals("http://127.0.0.1:13579/index.htm", browser.getDataString());
        assertEquals("org.chromium.chrome", browser.getComponent().getPackageName());
    }

    @Test
    public void rebootCommandsRebootTheDisplay() throws Throwable {
        DisplayTest.runRemoteCommand(service.get(), "power_reboot", "");
        // power_reboot sends exactly one REBOOT broadcast.
        assertEquals(Arrays.asList("php.intent.action.REBOOT"), broadcasts());

        // A slide folder that the second command must delete before it reboots.
        FileUtils.ensureDir(SyncTest.SLIDES + "101");
        DisplayTest.runRemoteCommand(service.get(), "app_DeleteFilesAndRebootTV", "");
        // Deleting runs beside the test thread, so the loop waits up to about 5 s for the second
        // broadcast.
        for (int i = 0; i < 50 && broadcasts().size() < 2; i++)
            Thread.sleep(100);
        assertFalse(new File(SyncTest.SLIDES + "101").exists());
        assertEquals(Arrays.asList("php.intent.action.REBOOT", "php.intent.action.REBOOT"), broadcasts());
    }

    @Test
    public void wifiNetworksOfAScanAreLogged() throws Throwable {
        // The command only starts a scan. Logging happens when the scan-results broadcast arrives,
        // so the results are set and the broadcast is sent afterwards.
        DisplayTest.runRemoteCommand(service.get(), "custom_output_wifi_networks", "");
        ScanResult office = new ScanResult();
        office.SSID = "Office";
        office.level = -40;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setScanResults(Arrays.asList(office));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // For this single network at -40 the line reads 1 of 1 - Office (4/5).
        assertTrue(DSLogger.slideLogValues.toString().contains("1 of 1 - Office (4/5)"));
        // The receiver is unregistered after handling one result, so a later scan isn't logged.
        assertTrue(app.getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
    }

    @Test
    public void debugModeShowsPerformanceAndKeepsMoreLogLines() throws Throwable {
        // The Logs panel is opened first, so the performance view's visibility can be checked.
        press(KeyEvent.KEYCODE_PROG_BLUE);
        DisplayTest.runRemoteCommand(service.get(), "custom_enableDebugMode", "");
        tick();
        assertEquals(View.VISIBLE, view(R.id.txtPerformance).getVisibility());
        assertTrue(text(R.id.txtPerformance).startsWith("Available RAM = "));
        for (int i = 0; i < 100; i++)
            DSLogger.addSlideLog("line " + i);
        // In debug mode the slide log keeps more than 100 lines.
        assertTrue(DSLogger.slideLogValues.size() > 100);

        DisplayTest.runRemoteCommand(service.get(), "custom_disableDebugMode", "");
        tick();
        assertEquals(View.GONE, view(R.id.txtPerformance).getVisibility());
        DSLogger.addSlideLog("one more");
        // After debug mode ends, the next added line trims the log to 50 entries, so trimming
        // happens on add.
        assertEquals(50, DSLogger.slideLogValues.size());
    }

    @Test
    public void theBrowserIsRestartedOnceWhenMemoryIsLowAfterARequest() throws Throwable {
        // A page to serve, because the HTTP request is what lets DSWebServer mark the browser as
        // restartable.
        FileUtils.writeAllText(SyncTest.SLIDES + "index.htm", "<html>slides.xml</html>");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 200 MiB of available memory, the low-memory case for this test.
        memory.availMem = 200 * 1048576L;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // Waits 1.5 s with memory low but no request yet. Activity starts from that time are
        // cleared next, so only later ones count.
        Thread.sleep(1500);
        app.clearNextStartedActivities();

        HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:13579/index.htm").openConnection();
        assertEquals(200, request.getResponseCode());
        Intent restart = nextStartedActivity();
        assertEquals("Restart Chrome", restart.getAction());
        Thread.sleep(2000);
        // No second restart within 2 s, because the permission the request granted is used once
        // until another request comes in.
        assertNull(nextStartedActivity());
    }
}
