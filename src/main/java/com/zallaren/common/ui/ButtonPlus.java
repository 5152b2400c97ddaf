/*
 * A Button that applies the RobotoCondensed Light typeface loaded through FontApplier.
 */
package com.zallaren.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import fonts.FontApplier;

public class ButtonPlus extends Button {
    
    /**
     * Only the layout-inflation constructor exists, so the button is meant to be created from XML.
     */
    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }
    
    private void applyFont(Context con) {
        setTypeface(FontApplier.loadTypeface("fonts/RobotoCondensed-Light.ttf", con));
    }
}
