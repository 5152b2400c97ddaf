/*
 * Base activity for the settings screens: after the parent's setup it applies appTheme and the
 * toolbar preference layout.
 */
package com.zallaren.common.ui;

import android.os.Bundle;

public class PreferenceActivityWithToolbar extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(res.StyleIds.appTheme);
        setContentView(res.LayoutIds.preferenceActivityWithToolbar);
    }
}
