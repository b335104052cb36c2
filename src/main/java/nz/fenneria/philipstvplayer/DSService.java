/*
 * Runs as a foreground Android service that keeps a signage player going. On creation it starts an
 * embedded HTTP server on port 13579, loads settings and schedules two timers: a one-second pull
 * timer that runs slide and information-bar updates when they fall due or when a sync is
 * requested, and a push timer that sends device data and runs the remote commands it gets back.
 * onStartCommand builds a system overlay window holding settings and log panels, which the yellow
 * and blue remote keys bring up. A UI timer gathers log and status text each second and posts it
 * to a Handler that writes it into the views. The timer threads, the UI thread and the deletion
 * threads share state through fields such as updateImmediately and the static isUpdating... flags,
 * and deleteSlides refuses to start while either update is running.
 */
package nz.fenneria.philipstvplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import nz.fenneria.philipstvplayer.helper.DSLogger;
import nz.fenneria.philipstvplayer.helper.RemoteCommandHelper;
import nz.fenneria.philipstvplayer.helper.SettingsHelper;
import nz.fenneria.philipstvplayer.helper.SicpHelper;
import nz.fenneria.philipstvplayer.helper.UpdateHelper;
import nz.fenneria.philipstvplayer.util.FileUtils;
import nz.fenneria.philipstvplayer.util.Utils;

public class DSService extends Service {
    /**
     * Starts true, so the first pull tick runs a slide update whatever the schedule says; the
     * save-and-sync button, the sync command and a finished deletion set it again.
     */
    private boolean updateImmediately = true;
    private Timer dataPullTimer;
    private Timer dataPushTimer;
    private Timer uiTimer;
    private Handler uiTimerHandler;
    private ViewGroup appUIWrapper;
    private View appUI;
    private boolean showingLogUI;
    private TextView txtCurrentTime, txtVersion, txtUptime, txtPerformance;
    private TextView txtStorage, txtSlideLog, txtInfoBarLog;
    /**
     * Filled on the UI timer's background thread and copied into the views by uiTimerRunnable, so
     * the slow reads stay off the Handler's thread.
     */
    private String upTime, performanceStatus, storageStatus, slideLogs, infoBarLogs;
    private DSWebServer webServer;
    /**
     * The two AfterDeletingFiles flags are set by remote commands and consumed once by
     * deleteFilesRunnable; isPushingData keeps pushes from overlapping.
     */
    private boolean syncSlideAfterDeletingFiles, rebootAfterDeletingFiles, isPushingData;
    private View settingsUI, logsUI, layAuthcode, layUsernamePass;
    private Button btnSave, btnSaveAndSync, btnDeleteFiles, btnRestartChrome, btnClose, btnClose2;
    private TextView txtSettingsTitle;
    private TextView txtSiteURL, txtAuthCode, txtUsername, txtPassword, txtSyncMins, txtInfoBarSyncSecs;
    private CheckBox cbEnterSNPass, cbDisableInfoBar;
    /**
     * Static, so code outside this service can read them; deleteSlides and the overlay setup check
     * the two update flags before acting.
     */
    public static boolean isUpdatingSlides, isUpdatingInformationBar, isDeletingFiles;
    /**
     * Set by the first back press and cleared 3 seconds later; a second press inside that window
     * tears the overlay down.
     */
    private boolean isBackPressed = false;
    /**
     * Maps remote command names to actions run by RemoteCommandHelper.runQueuedCommands after each
     * data push.
     */
    private Hashtable<String, Runnable> remoteCommandUICallbacks;

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Goes first so the service is promoted to the foreground before the slower setup, which
        // makes it less likely that the system kills it.
        keepServiceAlive();

        // Global is initialised before the log lines below, which read Global.APP_VERSION and
        // Global.APP_BUILDTIME.
        Global.init(DSService.this);

        DSLogger.addSlideLog("****************************************************");
        DSLogger.addSlideLog(String.format("Android App Loaded - %s, %s", Global.APP_VERSION, Global.APP_BUILDTIME));
        DSLogger.addSlideLog("****************************************************");

        startHTTPServer();

        Global.loadScreenInfo();
        // Settings must be loaded before the timers start, because every task reads
        // Global.APP_SETTINGS.
        SettingsHelper.loadAppSettings();

        // Built before the push timer is scheduled, since DataPushTimerTask hands this map to the
        // command runner.
        initRemoteCommandUICallbacks();

        dataPullTimer = new Timer();
        // The first tick comes after 3 s and then one every second; each tick makes its own
        // due-time checks. A java.util.Timer runs its tasks on one thread, so a long update delays
        // later ticks instead of overlapping with them.
        dataPullTimer.schedule(new DataPullTimerTask(), 3000, 1000);

        dataPushTimer = new Timer();
        // The first push comes after 10 s, then every configured number of minutes; for example 5
        // minutes gives 5 * 60 * 1000 = 300000 ms.
        dataPushTimer.schedule(new DataPushTimerTask(), 10000, Global.MINUTES_BETWEEN_DEVICE_DATA_PUSHES * 60 * 1000);
    }

    /**
     * Builds a notification whose tap opens MainActivity and uses it to run the service in the
     * foreground.
     */
    private void keepServiceAlive() {
        Intent notificationIntent = new Intent(DSService.this, MainActivity.class);
        int requestID = 0;
        int flags = 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(DSService.this, requestID, notificationIntent, flags);
        Notification notification = new Notification.Builder(DSService.this)
                .setContentIntent(pendingIntent)
                .build();
        // startForeground needs a nonzero notification id; this fixed id identifies the service's
        // notification.
        startForeground(1357902468, notification);
    }

    /**
     * Listens on port 13579. On failure it stops the server, logs the error and rethrows it
     * unchecked, so onCreate aborts before the settings or timers are set up.
     */
    private void startHTTPServer() {
        try {
            webServer = new DSWebServer(13579);
            webServer.start();
        } catch (Throwable e) {
            webServer.stop();
            DSLogger.addSlideLog("Failed to start web server", e);
            throw new RuntimeException(e);
        }
    }

    private void initRemoteCommandUICallbacks() {
        // The map is filled inside a double-brace anonymous Hashtable subclass.
        remoteCommandUICallbacks = new Hashtable<String, Runnable>() {{
            put("app_UpdateSettings", new Runnable() {
                @Override
                public void run() {
                    // Reapplies the information-bar choice only while the overlay exists, because
                    // both paths touch its views; any error is swallowed.
                    if (appUIWrapper == null)
                        return;
                    try {
                        if (Global.APP_SETTINGS.disableInformationBar)
                            disableInformationBar();
                        else
                            enableInformationBar();
                    } catch (Throwable e) {
                    }
                }
            });

            put("app_SyncSlides", new Runnable() {
                @Override
                public void run() {
                    // Only raises the flag; the next pull tick does the sync on the timer thread.
                    updateImmediately = true;
                }
            });

            put("app_DeleteFilesAndSyncSlides", new Runnable() {
                @Override
                public void run() {
                    // If an update is running, deleteSlides returns at once and this flag stays
                    // set, so the next deletion, even one started from the button, will then sync.
                    syncSlideAfterDeletingFiles = true;
                    deleteSlides();
                }
            });

            put("app_DeleteFilesAndRebootTV", new Runnable() {
                @Override
                public void run() {
                    // The same applies here: a refused deletion leaves the reboot request pending
                    // for the next deletion.
                    rebootAfterDeletingFiles = true;
                    deleteSlides();
                }
            });
        }};
    }

    /**
     * Sizes the overlay to the real display size minus a margin: 200 x 60 px in landscape, 40 x
     * 100 px in portrait. For example, 1920 x 1080 in landscape gives 1720 x 1020. When
     * accessingUIOnUIThread is true the panel is hidden and touches pass through as soon as setup
     * finishes.
     */
    private void initUI(boolean accessingUIOnUIThread) {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int marginWidth, marginHeight, width, height;
        Point realSize = new Point();

        display.getRealSize(realSize);

        Global.ORIENTATION = getResources().getConfiguration().orientation;

        width = realSize.x;
        if (Global.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE)
            marginWidth = 200;
        else
            marginWidth = 40;
        width -= marginWidth;

        height = realSize.y;
        if (Global.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE)
            marginHeight = 60;
        else
            marginHeight = 100;
        height -= marginHeight;

        // The window is created with flags 0, so at first it takes touches and key focus until
        // hideUI makes it untouchable.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width, height,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                0,
                PixelFormat.TRANSPARENT);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Key handling lives in this FrameLayout subclass because a service has no activity to
        // receive key events. It acts only on key release and always passes the event on to super,
        // so focus movement between the buttons still works.
        appUIWrapper = new FrameLayout(DSService.this) {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BACK:
                            exitUI();
                            break;
                        case KeyEvent.KEYCODE_PROG_YELLOW:
                            appUI.setVisibility(View.VISIBLE);
                            settingsUI.setVisibility(View.VISIBLE);
                            btnClose.requestFocus();
                            logsUI.setVisibility(View.GONE);
                            showingLogUI = false;
                            txtSettingsTitle.setText("Settings");
                            // Reloads the fields from the saved settings, so any edits left
                            // unsaved in an earlier visit are discarded.
                            showSettings();
                            // Clears FLAG_NOT_TOUCHABLE so the shown panel can be touched.
                            enableTouchingChrome(false);
                            break;
                        case KeyEvent.KEYCODE_PROG_BLUE:
                            appUI.setVisibility(View.VISIBLE);
                            settingsUI.setVisibility(View.GONE);
                            logsUI.setVisibility(View.VISIBLE);
                            showingLogUI = true;
                            btnClose2.requestFocus();
                            txtSettingsTitle.setText("Logs");
                            showSettings();
                            enableTouchingChrome(false);
                            break;
                        default:
                            break;
                    }
                }
                return super.dispatchKeyEvent(event);
            }

        };
        // Views are looked up only after inflating into the wrapper and attaching it to the
        // window.
        inflater.inflate(R.layout.activity_main, appUIWrapper);

        windowManager.addView(appUIWrapper, params);
        appUI = appUIWrapper.findViewById(R.id.appUI);
        settingsUI = appUIWrapper.findViewById(R.id.settingsUI);
        logsUI = appUIWrapper.findViewById(R.id.logsUI);
        // The logs panel starts hidden, which makes the settings panel the default view.
        logsUI.setVisibility(View.GONE);
        btnSave = (Button) appUIWrapper.findViewById(R.id.btnSave);
        btnSaveAndSync = (Button) appUIWrapper.findViewById(R.id.btnSaveAndSync);
        btnDeleteFiles = (Button) appUIWrapper.findViewById(R.id.btnDeleteFiles);
        btnRestartChrome = (Button) appUIWrapper.findViewById(R.id.btnRestartChrome);
        btnClose = (Button) appUIWrapper.findViewById(R.id.btnClose);
        txtSettingsTitle = (TextView) appUIWrapper.findViewById(R.id.txtSettingsTitle);
        txtCurrentTime = (TextView) appUIWrapper.findViewById(R.id.txtCurrentTime);
        txtPerformance = (TextView) appUIWrapper.findViewById(R.id.txtPerformance);
        txtStorage = (TextView) appUIWrapper.findViewById(R.id.txtStorage);
        txtSlideLog = (TextView) appUIWrapper.findViewById(R.id.txtSlideLog);
        txtInfoBarLog = (TextView) appUIWrapper.findViewById(R.id.txtInfoBarLog);
        txtUptime = (TextView) appUIWrapper.findViewById(R.id.txtUptime);
        txtVersion = (TextView) appUIWrapper.findViewById(R.id.txtVersion);
        btnClose2 = (Button) appUIWrapper.findViewById(R.id.btnClose2);
        txtSiteURL = (TextView) appUIWrapper.findViewById(R.id.txtSiteURL);
        txtAuthCode = (TextView) appUIWrapper.findViewById(R.id.txtAuthCode);
        txtUsername = (TextView) appUIWrapper.findViewById(R.id.txtUsername);
        txtPassword = (TextView) appUIWrapper.findViewById(R.id.txtPassword);
        txtSyncMins = (TextView) appUIWrapper.findViewById(R.id.txtSyncMins);
        txtInfoBarSyncSecs = (TextView) appUIWrapper.findViewById(R.id.txtInfoBarSyncSecs);
        layAuthcode = appUIWrapper.findViewById(R.id.layAuthcode);
        layUsernamePass = appUIWrapper.findViewById(R.id.layUsernamePass);
        cbEnterSNPass = (CheckBox) appUIWrapper.findViewById(R.id.cbEnterSNPass);
        cbDisableInfoBar = (CheckBox) appUIWrapper.findViewById(R.id.cbDisableInfoBar);

        // Runs before the checkbox listener is attached, so setChecked here doesn't fire it; the
        // field visibility is therefore set by hand further down.
        showSettings();

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        btnSaveAndSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
                // Saves first, then asks the next pull tick to sync with the new settings.
                updateImmediately = true;
            }
        });

        btnDeleteFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSlides();
            }
        });

        cbEnterSNPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                showHideUsernamePass(isChecked);
            }
        });

        btnRestartChrome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.killChrome(true);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideUI();
            }
        });

        btnClose2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideUI();
            }
        });

        btnClose.requestFocus();

        // Matches the visible credential fields to the checkbox state that showSettings loaded.
        showHideUsernamePass(cbEnterSNPass.isChecked());
        if (!Global.DEBUG_MODE)
            txtPerformance.setVisibility(View.GONE);

        if (accessingUIOnUIThread)
            hideUI();

        DSLogger.slideLogsUpdated = true;
        DSLogger.infoBarLogsUpdated = true;
        // If an update is already running when the overlay is built or rebuilt, the buttons start
        // disabled.
        if (isUpdatingSlides || isUpdatingInformationBar)
            disableButtons();
        if (Global.APP_SETTINGS.disableInformationBar)
            disableInformationBar();
        else
            enableInformationBar();

        // The Handler binds to the Looper of the thread calling initUI, and uiTimerRunnable runs
        // there; onStartCommand and onConfigurationChanged both run on the main thread.
        uiTimerHandler = new Handler();
        uiTimer = new Timer();
        // A new timer is made on every build; exitUI, changeOrientation and onDestroy cancel the
        // old one.
        uiTimer.schedule(new UITimerTask(), 0, 1000);
    }

    private void hideUI() {
        enableTouchingChrome(true);
        // Uses INVISIBLE rather than GONE, because changeOrientation tests for INVISIBLE to decide
        // whether a rebuilt overlay starts hidden.
        appUI.setVisibility(View.INVISIBLE);
    }

    private void enableTouchingChrome(boolean enabled) {
        // Replaces all of the window's flags. true leaves only FLAG_NOT_TOUCHABLE, so touches fall
        // through to whatever lies beneath; false sets 0, so the overlay takes them.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) appUIWrapper.getLayoutParams();
        if (enabled)
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        else
            params.flags = 0;
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.updateViewLayout(appUIWrapper, params);
    }

    /**
     * Refuses while a slide or information-bar update runs, so files are never removed in the
     * middle of a sync. UI changes happen only if the overlay exists, and their errors are
     * swallowed. The deletion itself runs on a new thread.
     */
    private void deleteSlides() {
        if (isUpdatingSlides || isUpdatingInformationBar)
            return;
        isDeletingFiles = true;
        if (appUIWrapper != null) {
            try {
                btnDeleteFiles.setEnabled(false);
                btnSave.setEnabled(false);
                btnSaveAndSync.setEnabled(false);
                btnDeleteFiles.setText("Deleting...");
            } catch (Throwable e) {
            }
        }
        new Thread(deleteFilesRunnable).start();
    }

    /**
     * Runs on its own thread. If only one of the follow-up flags can act, sync takes precedence
     * and the reboot flag stays set. Whatever the outcome, the buttons are re-enabled on the UI
     * thread and isDeletingFiles is cleared afterwards.
     */
    private Runnable deleteFilesRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                FileUtils.deleteChildren(Global.SLIDE_DATA_DIR);
                // With index.htm gone, killChrome(false) is called, the same call exitUI makes
                // when the overlay is closed.
                if (!FileUtils.exists(Global.SLIDE_DATA_DIR + "index.htm"))
                    Utils.killChrome(false);
                if (syncSlideAfterDeletingFiles) {
                    syncSlideAfterDeletingFiles = false;
                    updateImmediately = true;
                } else if (rebootAfterDeletingFiles) {
                    rebootAfterDeletingFiles = false;
                    Utils.reboot();
                }
            } catch (Throwable e) {
                DSLogger.addSlideLog("Failed to delete files", e);
            }
            Utils.runOnUIThread(enableButtonsRunnable);
            isDeletingFiles = false;
        }
    };

    private void showSettings() {
        txtSiteURL.setText(Global.APP_SETTINGS.domainName);
        txtAuthCode.setText(Global.APP_SETTINGS.authCode);
        txtUsername.setText(Global.APP_SETTINGS.username);
        txtPassword.setText(Global.APP_SETTINGS.password);
        txtSyncMins.setText(String.valueOf(Global.APP_SETTINGS.minutesBetweenSlideSyncs));
        txtInfoBarSyncSecs.setText(String.valueOf(Global.APP_SETTINGS.secondsBetweenInfoBarSyncs));
        cbEnterSNPass.setChecked(Global.APP_SETTINGS.enterUsernameAndPassword);
        cbDisableInfoBar.setChecked(Global.APP_SETTINGS.disableInformationBar);
        // The version text is written only once; later calls leave any "(Syncing...) " prefix that
        // disableButtons added in place.
        if (txtVersion.getText().length() == 0)
            txtVersion.setText("Version " + Global.APP_VERSION + (Global.DEV_MODE ? " (dev mode)" : "") + ", build time " + Global.APP_BUILDTIME);
    }

    private void saveSettings() {
        // True only in auth-code mode when the typed code differs from the saved one, with a null
        // saved code counted as "". For example, saved "abc" and typed "abd" with the checkbox off
        // set username and password to null.
        boolean authCodeChanged =
                !cbEnterSNPass.isChecked()
                        &&
                        !Utils.areStringsEqual((Global.APP_SETTINGS.authCode == null) ? "" : Global.APP_SETTINGS.authCode, txtAuthCode.getText().toString());
        Global.APP_SETTINGS.domainName = txtSiteURL.getText().toString();
        Global.APP_SETTINGS.authCode = txtAuthCode.getText().toString();
        Global.APP_SETTINGS.username = authCodeChanged ? null : txtUsername.getText().toString();
        Global.APP_SETTINGS.password = authCodeChanged ? null : txtPassword.getText().toString();
        // Empty fields fall back to 5 minutes and 30 seconds.
        Global.APP_SETTINGS.minutesBetweenSlideSyncs = txtSyncMins.getText().length() == 0 ? 5 : Integer.parseInt(txtSyncMins.getText().toString());
        Global.APP_SETTINGS.secondsBetweenInfoBarSyncs = txtInfoBarSyncSecs.getText().length() == 0 ? 30 : Integer.parseInt(txtInfoBarSyncSecs.getText().toString());
        Global.APP_SETTINGS.enterUsernameAndPassword = cbEnterSNPass.isChecked();
        Global.APP_SETTINGS.disableInformationBar = cbDisableInfoBar.isChecked();
        SettingsHelper.saveAppSettings();

        // The auth token is reset after every save.
        UpdateHelper.resetAuthToken();
        if (Global.APP_SETTINGS.disableInformationBar)
            disableInformationBar();
        else
            enableInformationBar();

        // The panel closes after saving only while the Chrome package is running; otherwise it
        // stays open.
        if (Utils.isAppRunning(Global.CONTEXT, Global.CHROME_PACKAGE))
            hideUI();
    }

    private void showHideUsernamePass(boolean enterSNPass) {
        if (enterSNPass) {
            layAuthcode.setVisibility(View.GONE);
            layUsernamePass.setVisibility(View.VISIBLE);
        } else {
            layAuthcode.setVisibility(View.VISIBLE);
            layUsernamePass.setVisibility(View.GONE);
        }
    }

    /**
     * The first back press shows a toast and opens a 3-second window. A second press inside it
     * stops the UI timer, removes the overlay and calls killChrome(false). appUIWrapper then stays
     * null, so the callbacks that check it skip their UI work, and the next onStartCommand builds
     * the overlay again.
     */
    private void exitUI() {
        if (!isBackPressed) {
            isBackPressed = true;
            Toast toast = Toast.makeText(DSService.this, R.string.press_back_again, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
            toast.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBackPressed = false;
                }
            }, 3000);
        } else {
            if (uiTimer != null)
                uiTimer.cancel();
            // removeView is called only when the wrapper is attached, which a window token shows.
            if (appUIWrapper != null && appUIWrapper.getWindowToken() != null) {
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                windowManager.removeView(appUIWrapper);
            }
            appUIWrapper = null;
            Utils.killChrome(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The overlay is rebuilt first; initUI also stores the new orientation, which is then
        // passed on to SicpHelper.
        changeOrientation();
        Global.ORIENTATION = getResources().getConfiguration().orientation;
        SicpHelper.changeOrientation(Global.ORIENTATION == Configuration.ORIENTATION_LANDSCAPE, true);
    }

    /**
     * When the overlay is attached, it is removed and rebuilt at the new size, keeping its hidden
     * or shown state. When it exists but isn't attached yet, it is hidden and the check is retried
     * every second until it is attached. When it is null, only the UI timer is cancelled.
     */
    private void changeOrientation() {
        if (uiTimer != null)
            uiTimer.cancel();
        if (appUIWrapper != null && appUIWrapper.getWindowToken() != null) {
            // A missing appUI counts as hidden, so the rebuild then starts with the panel hidden.
            boolean wasHidden = appUI == null || appUI.getVisibility() == View.INVISIBLE;
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeView(appUIWrapper);
            appUIWrapper = null;
            initUI(wasHidden);
        } else if (appUIWrapper != null && appUIWrapper.getWindowToken() == null) {
            appUIWrapper.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeOrientation();
                }
            }, 1000);
        }
    }

    /**
     * Builds the overlay only on the first start or after exitUI has cleared it. START_STICKY asks
     * the system to recreate the service if it kills it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (appUIWrapper == null) {
            boolean isSlideDirReady = FileUtils.exists(Global.SLIDE_DATA_DIR + "index.htm");
            // When slides are present and the Chrome package isn't running, it calls
            // killChrome(true), the same call the restart button makes.
            if (isSlideDirReady && !Utils.isAppRunning(Global.CONTEXT, Global.CHROME_PACKAGE))
                Utils.killChrome(true);
            // Requires a site URL plus either an auth code or both username and password. The
            // overlay starts hidden only when this holds and index.htm exists, so an unconfigured
            // device opens on the settings panel.
            boolean isSettingLooksNice = !TextUtils.isEmpty(Global.APP_SETTINGS.domainName)
                    && (
                    !TextUtils.isEmpty(Global.APP_SETTINGS.authCode)
                            ||
                            ((!TextUtils.isEmpty(Global.APP_SETTINGS.username) && !TextUtils.isEmpty(Global.APP_SETTINGS.password)))
            );
            initUI(isSettingLooksNice && isSlideDirReady);
        }
        return START_STICKY;
    }

    /**
     * Stops the timers and the server and detaches the overlay.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dataPullTimer != null)
            dataPullTimer.cancel();
        if (dataPushTimer != null)
            dataPushTimer.cancel();
        if (uiTimer != null)
            uiTimer.cancel();
        if (webServer != null)
            webServer.stop();
        if (appUIWrapper != null && appUIWrapper.getWindowToken() != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeView(appUIWrapper);
        }
        appUIWrapper = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported; the service is only started.
        return null;
    }

    /**
     * Both information-bar methods touch txtInfoBarLog, so they need the overlay views; their
     * callers check appUIWrapper first or run inside initUI.
     */
    void disableInformationBar() {
        txtInfoBarLog.setVisibility(View.GONE);
        UpdateHelper.disableInformationBar();
    }

    void enableInformationBar() {
        // Flags the information bar for reloading and saves that flag along with the settings.
        Global.APP_SETTINGS.reloadInformationBar = true;
        SettingsHelper.saveAppSettings();
        txtInfoBarLog.setVisibility(View.VISIBLE);
    }

    /**
     * The prefix check stops the version text from getting a second "(Syncing...) " when the slide
     * and information-bar updates overlap.
     */
    void disableButtons() {
        if (appUIWrapper == null)
            return;
        try {
            btnSave.setEnabled(false);
            btnSaveAndSync.setEnabled(false);
            btnDeleteFiles.setEnabled(false);
            if (!txtVersion.getText().toString().startsWith("(Syncing...) "))
                txtVersion.setText("(Syncing...) " + txtVersion.getText());
        } catch (Throwable e) {
        }
    }

    /**
     * Also puts back the delete button's label, which deleteSlides changed to "Deleting...".
     */
    void enableButtons() {
        if (appUIWrapper == null)
            return;
        try {
            btnSave.setEnabled(true);
            btnSaveAndSync.setEnabled(true);
            btnDeleteFiles.setEnabled(true);
            txtVersion.setText(txtVersion.getText().toString().replace("(Syncing...) ", ""));
            btnDeleteFiles.setText("Delete Files");
        } catch (Throwable e) {
        }
    }

    /**
     * The same Runnable instances are posted from the timer and delete threads, because views may
     * only be changed on the UI thread.
     */
    private Runnable disableButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            disableButtons();
        }
    };

    private Runnable enableButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            enableButtons();
        }
    };

    /**
     * Called only from the pull timer's single thread, so the check and set of the flag don't race
     * with each other. Buttons come back only if the information-bar update has also finished, so
     * whichever update ends last re-enables them. The slide update doesn't check isDeletingFiles.
     */
    private void doUpdate() {
        if (!isUpdatingSlides) {
            isUpdatingSlides = true;
            try {
                Utils.runOnUIThread(disableButtonsRunnable);

                Date currentTime = new Date();
                UpdateHelper.doUpdate(currentTime);
            } finally {
                isUpdatingSlides = false;
                if (!isUpdatingInformationBar)
                    Utils.runOnUIThread(enableButtonsRunnable);
            }
            // After the update, killChrome(true) is called when the overlay exists, index.htm is
            // present and the Chrome package isn't running.
            if (appUIWrapper != null && FileUtils.exists(Global.SLIDE_DATA_DIR + "index.htm") && !Utils.isAppRunning(Global.CONTEXT, Global.CHROME_PACKAGE))
                Utils.killChrome(true);
        }
    }

    private void doInformationBarUpdate() {
        // Skipped entirely while the information bar is disabled in the settings.
        if (!Global.APP_SETTINGS.disableInformationBar && !isUpdatingInformationBar) {
            isUpdatingInformationBar = true;
            try {
                Utils.runOnUIThread(disableButtonsRunnable);

                UpdateHelper.doInformationBarUpdate();
            } finally {
                isUpdatingInformationBar = false;
                if (!isUpdatingSlides)
                    Utils.runOnUIThread(enableButtonsRunnable);
            }
        }
    }

    /**
     * Records free RAM on every tick. The restart check is one-shot: it runs only after
     * Global.canRestartChromeIfNeeded has been set and clears that flag at once.
     */
    private void checkAvailableRAM() {
        Global.AVAILABLE_RAM = Utils.getAvailableRAM();
        if (Global.canRestartChromeIfNeeded) {
            DSLogger.addSlideDebugLog("checkAvailableRAM: canRestartChromeIfNeeded = true, Global.AVAILABLE_RAM = " + Global.AVAILABLE_RAM);
            Global.canRestartChromeIfNeeded = false;
            if (Global.AVAILABLE_RAM <= Global.MIN_RAM && appUIWrapper != null && FileUtils.exists(Global.SLIDE_DATA_DIR + "index.htm") && !Utils.isAppRunning(Global.CONTEXT, Global.CHROME_PACKAGE))
                Utils.killChrome(true);
        }
    }

    class DataPullTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                // Runs before the settings check, so the RAM value stays current even on an
                // unconfigured device.
                checkAvailableRAM();

                if (!canRunServiceTasks())
                    return;

                // A requested sync runs only the slide update on this tick; the information bar
                // waits for its own due time on a later tick.
                if (updateImmediately) {
                    updateImmediately = false;
                    doUpdate();
                } else {
                    // A due time equal to or earlier than now counts as due.
                    if (Global.APP_SETTINGS.nextSlideSync.compareTo(new Date()) <= 0)
                        doUpdate();
                    if (Global.APP_SETTINGS.nextInformationBarSync.compareTo(new Date()) <= 0)
                        doInformationBarUpdate();
                }
            } catch (Throwable e) {
                DSLogger.addSlideDebugLog(e);
            }
        }
    }

    /**
     * Logs a message for each missing value on every call, which on the pull timer means every
     * second until the settings are fixed. The return value ignores the chosen mode: either an
     * auth code or both username and password pass. So in username mode with an empty username but
     * a saved auth code, error 4 is logged and the method still returns true.
     */
    private boolean canRunServiceTasks() {
        if (TextUtils.isEmpty(Global.APP_SETTINGS.domainName)) {
            DSLogger.addSlideLog(DSLogger.formatFriendlyLogMessage("Error code 2: Invalid Contegro Site URL"));
            DSLogger.addSlideLog("Please enter Contegro Site URL");
        }
        if (Global.APP_SETTINGS.enterUsernameAndPassword) {
            if (TextUtils.isEmpty(Global.APP_SETTINGS.username) || TextUtils.isEmpty(Global.APP_SETTINGS.password)) {
                DSLogger.addSlideLog(DSLogger.formatFriendlyLogMessage("Error code 4: Incorrect username or password"));
                DSLogger.addSlideLog("Please enter username and/or password");
            }
        } else {
            if (TextUtils.isEmpty(Global.APP_SETTINGS.authCode)) {
                DSLogger.addSlideLog(DSLogger.formatFriendlyLogMessage("Error code 3: Incorrect auth code"));
                DSLogger.addSlideLog("Please enter auth code");
            }
        }
        return !TextUtils.isEmpty(Global.APP_SETTINGS.domainName)
                && (
                !TextUtils.isEmpty(Global.APP_SETTINGS.authCode)
                        ||
                        ((!TextUtils.isEmpty(Global.APP_SETTINGS.username) && !TextUtils.isEmpty(Global.APP_SETTINGS.password)))
        );
    }

    /**
     * Runs on the Handler's thread. The clock, shown as day, short month name and 24-hour time, is
     * refreshed every second; the rest changes only while the logs panel is shown. Null log text
     * keeps what is already displayed, and errors are swallowed.
     */
    private Runnable uiTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (appUIWrapper != null) {
                try {
                    txtCurrentTime.setText(String.format("%1$td %1$tb %1$tH:%1$tM:%1$tS", new Date()));
                    if (showingLogUI) {
                        txtUptime.setText(upTime);
                        if (Global.DEBUG_MODE) {
                            if (txtPerformance.getVisibility() == View.GONE)
                                txtPerformance.setVisibility(View.VISIBLE);
                            txtPerformance.setText(performanceStatus);
                        } else if (txtPerformance.getVisibility() == View.VISIBLE)
                            txtPerformance.setVisibility(View.GONE);
                        txtStorage.setText(storageStatus);
                        if (slideLogs != null)
                            txtSlideLog.setText(slideLogs);
                        if (infoBarLogs != null)
                            txtInfoBarLog.setText(infoBarLogs);
                    }
                } catch (Throwable e) {
                }
            }
        }
    };

    /**
     * Runs on the timer thread and gathers status text only while the logs panel is shown, then
     * always posts the view update.
     */
    class UITimerTask extends TimerTask {
        /**
         * Starts at 60, so storage is read on the first tick the logs panel is shown. After that
         * the counter goes 0, 1, up to 60 again, so storage is re-read every 60 shown ticks.
         */
        private int counter = 60;

        @Override
        public void run() {
            if (showingLogUI) {
                upTime = Utils.getUptime();
                performanceStatus = Global.DEBUG_MODE ? Utils.getCPUAndMemoryUsage() : null;
                if (counter == 60) {
                    counter = 0;
                    storageStatus = Utils.getStorageStat();
                }
                slideLogs = DSLogger.getSlideLogsForUI();
                infoBarLogs = DSLogger.getInfoBarLogsForUI();
                counter++;
            }
            uiTimerHandler.post(uiTimerRunnable);
        }
    }

    /**
     * The commands returned by the push are queued and then run through the callback map, where UI
     * work may happen.
     */
    class DataPushTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (!canRunServiceTasks())
                    return;

                // The guard skips a push if the previous one is still running; the finally block
                // clears it even when the push throws.
                if (!isPushingData) {
                    isPushingData = true;
                    try {
                        RemoteCommandHelper.queueCommands(UpdateHelper.pushData());
                        RemoteCommandHelper.runQueuedCommands(remoteCommandUICallbacks);
                    } finally {
                        isPushingData = false;
                    }
                }
            } catch (Throwable e) {
                DSLogger.addSlideDebugLog(e);
            }
        }
    }
}
