/*
 * Text view that sets its typeface to the RobotoCondensed-Light asset when it is inflated from
 * layout XML. If the asset cannot be loaded, the exception is printed and the default typeface
 * stays.
 */
package com.zallaren.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FontRobotoCondensedLight extends AppCompatTextView {
    public FontRobotoCondensedLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public void applyFont(){
        try {

            Typeface dpmcompatTypeFont = Typeface.createFromAsset(getContext().getAssets(),"fonts/RobotoCondensed-Light.ttf");
            setTypeface(dpmcompatTypeFont,Typeface.NORMAL);
        }catch(Exception e){
             e.printStackTrace();
        }
    }
}
