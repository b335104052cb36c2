// Stand-in for androidx.appcompat's AppCompatActivity, which is not served here: an Activity,
// nothing more.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
