package androidx.activity;

import android.app.Activity;

/** Base of the app's activities. */
public abstract class ComponentActivity extends Activity {
}
