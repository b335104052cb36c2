/*
 * Activity that acts on the action of the intent that opened it. Restart Chrome and Kill Chrome
 * stop the browser package chosen in Global, and Restart Chrome then relaunches it on a local
 * page. Update APK broadcasts an install request. Any other action shows a loading panel and, once
 * the clock has moved past 1970, starts DSService. The kill and start paths close the activity
 * from the UI thread when they are done.
 */
package nz.fenneria.philipstvplayer;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import nz.fenneria.philipstvplayer.helper.DSLogger;
import nz.fenneria.philipstvplayer.util.Utils;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
    }

    /**
     * Runs on every resume, so the intent is checked again each time. A null action falls through
     * to the default start path.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Intent appIntent = getIntent();
        if (appIntent.getAction() != null && appIntent.getAction().equals("Restart Chrome")) {
            killChrome(true);
        } else if (appIntent.getAction() != null && appIntent.getAction().equals("Kill Chrome")) {
            killChrome(false);
        } else if (appIntent.getAction() != null && appIntent.getAction().equals("Update APK")) {
            installAPK();
        } else {
            findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
            // The first clock check waits 10 seconds, and each retry after it waits 2 seconds.
            startService(10000);
        }
    }

    /**
     * This overload takes a delay in milliseconds and is separate from the framework
     * startService(Intent) called inside it. The Handler binds to the calling thread's looper,
     * which here is the main thread.
     */
    private void startService(int delay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {

                // try again if date-time is not ready yet (on device boot)
                int year = Calendar.getInstance().get(Calendar.YEAR);
                Log.d("DSLogger", "Check date time: year = " + year);
                // A year of 1970 means the clock still reads the epoch at boot, so the check
                // repeats until a real date appears.
                if (year == 1970) {
                    startService(2000);
                } else {
                    Utils.runOnUIThread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, DSService.class);
                            intent.setAction("Start Service");
                            startService(intent);
                            finish();
                        }
                    });
                }
            }
        }, delay);
    }

    /**
     * Tries up to 20 times with a 100 ms sleep between tries, so it gives up after about 2
     * seconds. A thrown error is logged and skips that try's sleep. The activity finishes whether
     * or not the browser stopped.
     */
    private void killChrome(final boolean restart) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                for (int i = 1; i <= 20; i++) {
                    try {
                        am.killBackgroundProcesses(Global.CHROME_PACKAGE);
                        if (!Utils.isAppRunning(MainActivity.this, Global.CHROME_PACKAGE)) {
                            if (restart) {
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setData(Uri.parse("http://127.0.0.1:13579/index.htm"));
                                // The content shell package needs its own activity class. The full
                                // Chromium package uses its Main activity plus a fullscreen extra.
                                if (Global.CHROME_PACKAGE_OLD.equals(Global.CHROME_PACKAGE)) {
                                    intent.setComponent(new ComponentName(Global.CHROME_PACKAGE, "org.chromium.content_shell_apk.ContentShellActivity"));
                                } else {
                                    intent.setComponent(new ComponentName(Global.CHROME_PACKAGE, "com.google.android.apps.chrome.Main"));
                                    intent.putExtra("fullscreen", true);
                                }
                            
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // In debug mode the browser is asked to open remote debugging on
                                // port 9222.
                                if (Global.DEBUG_MODE) intent.putExtra("commandLineArgs", new String[] {"--remote-debugging-port=9222"});
                                startActivity(intent);
                                // Zero for both animations makes the switch to the browser instant
                                // on screen.
                                overridePendingTransition(0, 0);
                            }
                            // The loop ends here in both modes as soon as the browser is gone.
                            // Without restart, this exit is the only thing that happens.
                            break;
                        }
                        Thread.sleep(100);
                    } catch (Throwable t) {
                        DSLogger.addSlideLog("Error occurred when trying to kill/restart Chrome.", t);
                    }
                }
                Utils.runOnUIThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Depends on Global.CONTEXT, so Global.init must have run first. It sends the app.apk path
     * under APK_DIR along with this app's package and activity names, and it does not finish the
     * activity.
     */
    private static void installAPK() {
        Intent i = new Intent();
        i.setAction("php.intent.action.UPDATE_APK");
        i.putExtra("filePath", Global.APK_DIR + "app.apk");
        i.putExtra("keep", true);
        i.putExtra("packageName", "nz.fenneria.philipstvplayer");
        i.putExtra("activityName", "nz.fenneria.philipstvplayer.MainActivity");
        Global.CONTEXT.sendBroadcast(i);
    }
}
