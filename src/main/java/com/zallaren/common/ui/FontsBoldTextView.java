/*
 * Text view that loads the RobotoCondensed-Regular asset at construction and applies it with
 * NORMAL style. If the load fails, the exception is printed and the default typeface remains.
 */
package com.zallaren.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FontsBoldTextView extends AppCompatTextView {
    public FontsBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont();
    }
    public void applyFont(){
        try {
             Typeface dpmcompatTypeFont_bold = Typeface.createFromAsset(getContext().getAssets(),"fonts/RobotoCondensed-Regular.ttf");
             setTypeface(dpmcompatTypeFont_bold,Typeface.NORMAL);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
