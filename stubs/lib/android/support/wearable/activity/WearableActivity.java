// Stand-in for the Wearable Support Library's WearableActivity (library not served by a registry):
// the base activity of watch screens; the callers use only what Activity gives.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
}
