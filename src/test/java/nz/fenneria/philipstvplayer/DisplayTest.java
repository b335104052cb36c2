/*
 * Runs the player's SICP-backed jobs under Robolectric against a SicpDisplay on port 5000. It
 * checks both what the display object records and what SicpHelper reads back. Each test gets a
 * fresh display and a newly created and started DSService. The screen-information globals are
 * nulled before the service starts, so a wait on them sees only values read in this test. Remote
 * commands go through runRemoteCommand, which queues them with RemoteCommandHelper, runs the queue
 * and drains the main looper before any assert. overlay() finds the service's window and is shared
 * with the other test classes.
 */
package nz.fenneria.philipstvplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import nz.fenneria.philipstvplayer.helper.RemoteCommandHelper;
import nz.fenneria.philipstvplayer.helper.SicpHelper;
import nz.fenneria.philipstvplayer.model.DeviceData;
import nz.fenneria.philipstvplayer.model.OnOffTimer;
import nz.fenneria.philipstvplayer.util.Utils;
import nz.fenneria.philipstvplayer.ws.CommandToRun;
import standin.SicpDisplay;

/** The display's jobs over SICP, against the display stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class DisplayTest {
    /**
     * Its public fields serve as setup inputs, such as videoParameters and timerPages, and as the
     * record of what the app sent, such as power, usbLocked and orientation.
     */
    private SicpDisplay display;
    private ServiceController<DSService> service;

    @Before
    public void startDisplayAndService() throws Exception {
        // Started before the service, so the reads the service makes on start find the display
        // listening.
        display = new SicpDisplay(5000).start();
        // The chained assignment nulls all three. The first test polls FIRMWARE_VERSION for null,
        // so a value left over from an earlier test would end its wait at once.
        Global.MODEL_NAME = Global.SERIAL_NUMBER = Global.FIRMWARE_VERSION = null;
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1. The action matches the intent MainActivity sends in LaunchTest.
        service = Robolectric.buildService(DSService.class, new Intent("Start Service")).create().startCommand(0, 1);
    }

    @After
    public void stop() throws Exception {
        // Teardown is the reverse of the start order: the service goes first, then the display it
        // talks to.
        service.destroy();
        display.stop();
    }

    /**
     * With no service, the callback table is empty, so a command that needs the service's UI
     * callbacks finds none.
     */
    static void runRemoteCommand(String command, String options) throws Throwable {
        runRemoteCommand(null, command, options);
    }

    /** Runs a command as the push does, with the service's callbacks where a service is given. */
    static void runRemoteCommand(DSService service, String command, String options) throws Throwable {
        // Options are pasted into the XML as they are, so they must not contain XML markup
        // characters such as < or &. JSON and plain numbers are fine.
        String xml = "<CommandToRun><Command>" + command + "</Command><Options>" + options + "</Options></CommandToRun>";
        RemoteCommandHelper.queueCommands(Collections.singletonList(Utils.xmlToObject(xml, CommandToRun.class)));
        // With a service, its private remoteCommandUICallbacks table is read by reflection, so
        // commands that post UI work reach the live service.
        RemoteCommandHelper.runQueuedCommands(service == null ? new Hashtable<String, Runnable>()
                : ReflectionHelpers.<Hashtable<String, Runnable>>getField(service, "remoteCommandUICallbacks"));
        // Idling the main looper runs whatever the command posted to the main thread before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceStartReadsTheScreenInformationFromTheDisplay() throws Exception {
        // Polls up to 50 times at 100 ms, about 5 s, because the values only arrive some time
        // after the service starts. A timeout doesn't fail here; the asserts below then fail on
        // null.
        for (int i = 0; i < 50 && Global.FIRMWARE_VERSION == null; i++)
            Thread.sleep(100);
        assertEquals(display.model, Global.MODEL_NAME);
        assertEquals(display.serial, Global.SERIAL_NUMBER);
        assertEquals(display.firmware, Global.FIRMWARE_VERSION);
        // PLATFORM_NAME is the platform label and version joined by a single space.
        assertEquals(display.platformLabel + " " + display.platformVersion, Global.PLATFORM_NAME);
    }

    @Test
    public void turnOffCommandLeavesTheDisplayOff() throws Throwable {
        // A fresh display reports Active. After turn-off, the power register holds 0x01, which
        // getPowerState reports as Inactive.
        assertEquals("Active", SicpHelper.getPowerState());
        runRemoteCommand("power_turnOff", "");
        assertEquals(0x01, display.power);
        assertEquals("Inactive", SicpHelper.getPowerState());
    }

    @Test
    public void onTimerIsAddedOnItsPageAndDeleted() throws Throwable {
        // Days left out of the JSON, such as tuesday and sunday, come back false from the display.
        runRemoteCommand("power_addOnTimer", "{\"page\":3,\"hour\":7,\"minute\":5,\"monday\":true,\"friday\":true,\"everyWeek\":true,\"inputSource\":\"BROWSER\"}");
        DeviceData data = new DeviceData();
        // getOnOffTimerLists refills the given object's two timer arrays from the display, so the
        // same DeviceData is reused after each command.
        SicpHelper.getOnOffTimerLists(data);
        assertEquals(1, data.power_onTimerList.length);
        assertEquals(0, data.power_offTimerList.length);
        OnOffTimer timer = data.power_onTimerList[0];
        assertEquals(3, timer.page);
        assertEquals(7, timer.hour);
        assertEquals(5, timer.minute);
        assertEquals("BROWSER", timer.inputSource);
        assertTrue(timer.monday && timer.friday && timer.everyWeek);
        assertFalse(timer.tuesday || timer.sunday);

        // An off timer on the same page keeps the on timer's input source.
        runRemoteCommand("power_addOffTimer", "{\"page\":3,\"hour\":22,\"minute\":30,\"monday\":true,\"friday\":true,\"everyWeek\":true}");
        SicpHelper.getOnOffTimerLists(data);
        assertEquals("BROWSER", data.power_onTimerList[0].inputSource);
        assertEquals(22, data.power_offTimerList[0].hour);

        // Delete takes just the page number as its options.
        runRemoteCommand("power_deleteOnTimer", "3");
        SicpHelper.getOnOffTimerLists(data);
        assertEquals(0, data.power_onTimerList.length);
    }

    @Test
    public void deviceDataGoesOnPastAShortVideoReportAndADisplayWithoutWifi() throws Throwable {
        // A two-byte video-parameters reply is shorter than a full report. DeviceData must still
        // build, with brightness left as an empty string.
        display.videoParameters = new byte[]{50, 50};
        // Clearing the Wi-Fi network info models a display with no Wi-Fi, yet the wired state must
        // still read CONNECTED.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // The constructor does the reads itself. Fields after the failed read, such as serial
        // number and display mode, must still be filled.
        DeviceData data = new DeviceData();
        assertEquals("", data.configuration_brightness);
        assertEquals("CONNECTED", data.deviceInfo_wiredState);
        assertEquals(display.serial, data.deviceInfo_serialNumber);
        assertEquals("Active", data.power_displayMode);
    }

    @Test
    public void usbCommandsLockAndUnlockTheDisplaysStorage() throws Throwable {
        runRemoteCommand("custom_disableUsb", "");
        assertTrue(display.usbLocked);
        // usbLocked follows the last command, so disable then enable leaves it false.
        runRemoteCommand("custom_enableUsb", "");
        assertFalse(display.usbLocked);
    }

    @Test
    public void rotationRebuildsTheOverlayAtTheNewSizeAndSetsTheDisplaysAutoRotate() throws Exception {
        // The service's start sets auto rotate with the OSD landscape.
        for (int i = 0; i < 50 && display.orientation[0] == 0; i++)
            Thread.sleep(100);
        // As the existing comment says, auto rotate is set at start with a landscape OSD. Here
        // that is the first byte at 1 and the second at 0, and after rotation the second byte
        // becomes 1.
        assertArrayEquals(new byte[]{1, 0, 0, 0}, display.orientation);
        // On the 1920x1080 dp landscape screen at mdpi the overlay is 1720 by 1020. The portrait
        // 1080x1920 screen below gives 1040 by 1820.
        assertEquals(1720, overlay().getLayoutParams().width);
        assertEquals(1020, overlay().getLayoutParams().height);
        // Captured before rotating, because rebuilding the overlay must keep whether the panel was
        // shown or hidden.
        int shownOrHidden = overlay().findViewById(R.id.appUI).getVisibility();

        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-port");
        // setQualifiers changes the configuration without telling the service, so
        // onConfigurationChanged is called by hand with the new configuration.
        service.get().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1040, overlay().getLayoutParams().width);
        assertEquals(1820, overlay().getLayoutParams().height);
        assertEquals(shownOrHidden, overlay().findViewById(R.id.appUI).getVisibility());
        // The display write happens after the overlay rebuild and outside the test thread, so the
        // second orientation byte is polled for up to about 5 s.
        for (int i = 0; i < 50 && display.orientation[1] == 0; i++)
            Thread.sleep(100);
        assertArrayEquals(new byte[]{1, 1, 0, 0}, display.orientation);
    }

    /**
     * Searches every view the shadow WindowManager holds for one containing appUI. get() throws
     * NoSuchElementException when the overlay was never added or has been removed.
     */
    static View overlay() {
        WindowManager windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        return ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews().stream()
                .filter(view -> view.findViewById(R.id.appUI) != null).findFirst().get();
    }
}
