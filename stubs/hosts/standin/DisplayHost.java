// The start example: the display's part, played under Robolectric (sdk 35) and no more. It
// launches MainActivity, runs the main looper in real time, creates and starts the service and
// the activities the app asks for, passes the remote's keys (YELLOW, BLUE, BACK), typed text and
// clicks to the overlay from lines on standard input, rotates the screen on request, and prints
// the app's slide and info-bar log lines, the components it starts and the broadcasts it sends.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import nz.fenneria.philipstvplayer.DSService;
import nz.fenneria.philipstvplayer.MainActivity;
import nz.fenneria.philipstvplayer.helper.DSLogger;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class DisplayHost {
    private final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
    private Application app;
    private ServiceController<DSService> service;
    private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
    private final List<ScanResult> networks = new ArrayList<>();
    private int broadcastsSeen, toastsSeen;
    private long showAt;
    private String lastSlideLog, lastInfoBarLog;

    public static void main(String[] args) {
        JUnitCore.runClasses(DisplayHost.class).getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The display's storage figures are this machine's, in blocks of 4096 bytes.
        File root = new File("/");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (root.getTotalSpace() / 4096),
                (int) (root.getFreeSpace() / 4096), (int) (root.getUsableSpace() / 4096));
        // And so are its memory figures.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] words = line.split("\\s+");
            if (words[0].equals("MemTotal:"))
                memory.totalMem = Long.parseLong(words[1]) * 1024;
            else if (words[0].equals("MemAvailable:"))
                memory.availMem = Long.parseLong(words[1]) * 1024;
        }
        // The figures stay as read here for the whole run, and each getMemoryInfo call returns
        // them, whereas Android reports the memory free at the time of the call.
        shadowActivityManager().setMemoryInfo(memory);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; )
                    input.add(line.trim());
            } catch (Exception ignored) {
            }
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        System.out.println("[host] launching MainActivity");
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        while (true) {
            Thread.sleep(100);
            // Robolectric's clock moves only by these 100 ms steps, however long a pass takes in
            // real time, so the app's timers run in 100 ms steps and its clock can fall behind the
            // wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startWhatTheAppAsks();
            printWhatTheAppSays();
            if (showAt > 0 && System.currentTimeMillis() >= showAt) {
                showAt = 0;
                show();
            }
            // Keys wait until the service has put its overlay up, as they would on the display.
            String line = service == null ? null : input.poll();
            if (line == null || line.isEmpty())
                continue;
            if (line.equals("quit"))
                break;
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("[host] cannot do '" + line + "': " + e);
            }
        }
        if (service != null)
            service.destroy();
    }

    private void startWhatTheAppAsks() {
        ShadowApplication shadowApp = shadowOf(app);
        killBrowserIfAsked();
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            System.out.println("[host] start service " + intent.getComponent().getShortClassName() + " (" + intent.getAction() + ")");
            if (service == null)
                service = Robolectric.buildService(DSService.class, intent).create();
            // Every start is delivered with start id 1, whereas Android gives each start request a
            // new, rising id.
            service.withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                System.out.println("[host] start activity " + component.getShortClassName() + " (" + intent.getAction() + ")");
                // A new MainActivity is built whatever class the intent names, whereas Android
                // would start the named component.
                Robolectric.buildActivity(MainActivity.class, intent).setup();
            } else {
                killBrowserIfAsked();
                // The other package's activity is not run, as Android would run it. Only a process
                // named after that package, or after the action when no component is set, is added
                // to what the shadow ActivityManager reports as running.
                String browser = component != null ? component.getPackageName() : String.valueOf(intent.getAction());
                System.out.println("[host] browser " + browser + " opens " + intent.getData());
                ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
                process.processName = browser;
                processes.add(process);
                shadowActivityManager().setProcesses(processes);
            }
        }
    }

    /** The app kills the browser through killBackgroundProcesses: the browser's process goes. */
    private void killBrowserIfAsked() {
        String killed = shadowActivityManager().getBackgroundPackage();
        // The shadow only records, in this static field, the package passed to
        // killBackgroundProcesses, and it kills nothing. Clearing the field keeps one request from
        // being handled again on the next poll.
        ReflectionHelpers.setStaticField(ShadowActivityManager.class, "backgroundPackage", null);
        if (killed != null && processes.removeIf(process -> process.processName.equals(killed))) {
            System.out.println("[host] browser " + killed + " closed");
            shadowActivityManager().setProcesses(processes);
        }
    }

    private ShadowActivityManager shadowActivityManager() {
        return shadowOf(app.getSystemService(ActivityManager.class));
    }

    private void printWhatTheAppSays() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            Intent broadcast = broadcasts.get(broadcastsSeen);
            System.out.println("[host] broadcast " + broadcast.getAction() + (broadcast.getExtras() != null ? " " + broadcast.getExtras() : ""));
            if ("php.intent.action.TAKE_SCREENSHOT".equals(broadcast.getAction()))
                takeScreenshot(broadcast.getStringExtra("filePath"));
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("[host] toast: " + ShadowToast.getTextOfLatestToast());
        }
        synchronized (DSLogger.class) {
            lastSlideLog = printNew("[slide] ", DSLogger.slideLogValues, lastSlideLog);
            lastInfoBarLog = printNew("[infobar] ", DSLogger.informationBarLogValues, lastInfoBarLog);
        }
    }

    /** Writes what the screen shows, as the display would: here a plain frame of the overlay's colour. */
    public static void takeScreenshot(String filePath) {
        try {
            BufferedImage image = new BufferedImage(192, 108, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(0x20, 0x20, 0x20));
            graphics.fillRect(0, 0, 192, 108);
            graphics.dispose();
            new File(filePath).getParentFile().mkdirs();
            ImageIO.write(image, "jpg", new File(filePath));
            System.out.println("[host] screenshot written to " + filePath);
        } catch (Exception e) {
            System.out.println("[host] cannot write the screenshot: " + e);
        }
    }

    private static String printNew(String prefix, List<String> lines, String lastPrinted) {
        if (lines.isEmpty())
            return lastPrinted;
        int seen = lastPrinted == null ? -1 : lines.lastIndexOf(lastPrinted);
        int from = seen >= 0 ? seen + 1 : (lastPrinted == null ? 0 : lines.size() - 1);
        for (int i = from; i < lines.size(); i++)
            System.out.println(prefix + lines.get(i));
        return lines.get(lines.size() - 1);
    }

    private void command(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0].toUpperCase()) {
            case "YELLOW":
                press(KeyEvent.KEYCODE_PROG_YELLOW);
                break;
            case "BLUE":
                press(KeyEvent.KEYCODE_PROG_BLUE);
                break;
            case "BACK":
                press(KeyEvent.KEYCODE_BACK);
                break;
            case "TYPE":
                ((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
                return;
            case "CLICK":
                view(words[1]).performClick();
                break;
            case "ROTATE":
                boolean portrait = app.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(portrait ? "w1080dp-h1920dp-port" : "w1920dp-h1080dp-land");
                System.out.println("[host] screen rotated to " + (portrait ? "portrait" : "landscape"));
                // setQualifiers only changes the configuration, so the host passes the new one to
                // the service itself. Activities are not told, whereas Android delivers a
                // configuration change to each running component.
                service.get().onConfigurationChanged(app.getResources().getConfiguration());
                break;
            case "SHOW":
                break;
            case "WIFI":
                ScanResult network = new ScanResult();
                network.SSID = words[1];
                network.level = Integer.parseInt(words[2]);
                networks.add(network);
                // A scan the app starts ends with the results broadcast, listing these networks.
                shadowOf(app.getSystemService(WifiManager.class)).setScanResults(networks);
                System.out.println("[host] wifi network " + network.SSID + " (" + network.level + " dBm) in range");
                return;
            default:
                System.out.println("[host] commands: YELLOW, BLUE, BACK, type <id> <text>, click <id>, rotate, show, wifi <ssid> <dBm>, quit");
                return;
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay refreshes each second: what it shows is printed once that has happened.
        showAt = System.currentTimeMillis() + 1200;
    }

    private View overlay() {
        for (View view : ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews())
            if (view.findViewById(nz.fenneria.philipstvplayer.R.id.appUI) != null)
                return view;
        throw new IllegalStateException("the overlay is not on screen");
    }

    private void press(int keyCode) {
        View overlay = overlay();
        // Keys go straight into the overlay's view tree, with none of Android's input dispatch
        // that picks the focused window first.
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : overlay().findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("no view " + idName);
        return view;
    }

    /** Prints what a person sees on the overlay: each shown view with an id, and its words. */
    private void show() {
        View overlay;
        try {
            overlay = overlay();
        } catch (IllegalStateException e) {
            System.out.println("[screen] (no overlay)");
            return;
        }
        if (!overlay.findViewById(nz.fenneria.philipstvplayer.R.id.appUI).isShown()) {
            System.out.println("[screen] (overlay hidden)");
            return;
        }
        show(overlay);
    }

    private void show(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            TextView text = (TextView) view;
            String name = app.getResources().getResourceEntryName(view.getId());
            if (view instanceof CheckBox)
                System.out.println("[screen] " + name + ": [" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + text.getText());
            else if (view instanceof Button)
                System.out.println("[screen] " + name + ": (" + text.getText() + ")" + (view.isEnabled() ? "" : " disabled"));
            else
                System.out.println("[screen] " + name + ": " + (text.getText().length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : text.getText().toString().trim()));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                show(((ViewGroup) view).getChildAt(i));
    }
}
