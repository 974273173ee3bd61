// Stand-in for androidx.appcompat's AppCompatActivity (an AAR); the app uses only what Activity has.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Empty in this stub; the AndroidX class extends FragmentActivity and adds app bar support.
 */
public class AppCompatActivity extends Activity {
}
