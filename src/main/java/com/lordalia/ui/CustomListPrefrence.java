package com.lordalia.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomListPrefrence extends ListPreference {
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(true);
            title.setTextSize(15);
        }
        TextView summary = view.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setSingleLine(false);
            summary.setTextSize(13);
        }
    }

    public CustomListPrefrence(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passes a null Context to ListPreference; being protected, it is reachable only from this
     * package or from subclasses.
     */
    protected CustomListPrefrence() {
        super(null);
    }
}
