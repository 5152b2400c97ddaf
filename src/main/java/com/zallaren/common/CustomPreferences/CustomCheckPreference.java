/*
 * A checkbox preference that, when its row is bound, turns on dividers above and below, shows the
 * title as one sans-serif line at size 15 and the summary as wrapping text at size 13. It then
 * swaps a static Typeface field, named by a string resource, for a font loaded from the app's
 * assets.
 */
package com.zallaren.common.CustomPreferences;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import java.lang.reflect.Field;

import res.StringIds;

public class CustomCheckPreference  extends CheckBoxPreference{


    Context context;
    public CustomCheckPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    
    // Replaces a static Typeface field with a font loaded from the assets
    public static void overrideTypeface(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {  
        try {  
            Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);
            // getDeclaredField throws when the name is not a field of Typeface; that and any other
            // failure lands in the empty catch, so the field keeps its old value.
            Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            // The target is null because the field is static, so the new Typeface replaces it for
            // every later reader in the process.
            defaultFontTypefaceField.set(null, customFontTypeface);
          } catch (Exception e) { }
    }  

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        holder.setDividerAllowedAbove(true);
        holder.setDividerAllowedBelow(true);
        
        TextView tv = (TextView) holder.itemView.findViewById(
                android.R.id.title);
            // Each view is null-checked because a row layout may lack a title or summary view.
            if (tv != null) { tv.setSingleLine(true); tv.setTextSize(15); tv.setTypeface(Typeface.SANS_SERIF); }

            tv = (TextView) holder.itemView.findViewById(android.R.id.summary);
            if (tv != null) { tv.setSingleLine(false); tv.setTextSize(13); }
            
            // Runs on every bind, so the font file is read from the assets and the field replaced
            // again each time a row is bound.
            overrideTypeface(context, getContext().getString(StringIds.typefaceFieldName), "fonts/RobotoCondensed-Light.ttf");

    }
    
}
