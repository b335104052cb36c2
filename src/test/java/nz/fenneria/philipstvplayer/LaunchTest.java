/*
 * Checks the launch path end to end. MainActivity asks for DSService and finishes, and the service
 * then serves the slide folder over HTTP and adds its overlay window. index.htm is written into
 * /sdcard/slides/ first, so the served body can be compared with known text. Robolectric records
 * the start request rather than creating the service, so the recorded intent is used to build and
 * start the service by hand.
 */
package nz.fenneria.philipstvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import nz.fenneria.philipstvplayer.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchStartsTheServiceWhichServesTheSlideFolderAndAddsTheOverlay() throws Throwable {
        FileUtils.ensureDir("/sdcard/slides/");
        FileUtils.writeAllText("/sdcard/slides/index.htm", "<html>slides.xml</html>");

        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // Ten seconds of main-looper time lets any delayed work the activity posted run before the
        // start request is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("Start Service", started.getAction());
        assertEquals(DSService.class.getName(), started.getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());

        // Started from the exact intent the activity sent, so its action and component are the
        // ones under test.
        ServiceController<DSService> service = Robolectric.buildService(DSService.class, started).create().startCommand(0, 1);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:13579/index.htm").openConnection();
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                assertEquals("<html>slides.xml</html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            WindowManager windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
            // The overlay is recognised by its settingsUI child.
            assertTrue(((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews().stream().anyMatch(view -> view.findViewById(R.id.settingsUI) != null));
        } finally {
            // In finally, so a failed assert still tears the service down before the next test.
            service.destroy();
        }
    }
}
