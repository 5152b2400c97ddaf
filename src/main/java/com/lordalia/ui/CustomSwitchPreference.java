/*
 * Restyles each switch preference row when it is bound: after the framework binds the standard
 * views, the title is forced onto one line at 15 sp and the summary may wrap at 13 sp.
 */
package com.lordalia.ui;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomSwitchPreference extends SwitchPreference {

    /**
     * Passes a null context to the superclass.
     */
    protected CustomSwitchPreference() {
        super(null);
    }

    public CustomSwitchPreference(Context context) {
        super(context);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        // Either view may be absent from a custom row layout, so each one is restyled only when it
        // is found.
        if(textView != null) {
            textView.setSingleLine(true);
            textView.setTextSize(15);
        }
        TextView textView2 = (TextView) view.findViewById(android.R.id.summary);
        if(textView2 != null) {
            textView2.setSingleLine(false);
            textView2.setTextSize(13);
        }
    }
}
