/*
 * Activity with no behaviour of its own beyond the base Activity.
 */
package com.lordalia;

import android.app.Activity;

public class SettingsFrm extends Activity {
}
