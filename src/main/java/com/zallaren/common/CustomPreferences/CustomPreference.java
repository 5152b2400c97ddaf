/*
 * A plain preference whose bound row gets dividers above and below, a title that may wrap, in
 * sans-serif at size 15, and a wrapping summary at size 13.
 */
package com.zallaren.common.CustomPreferences;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class CustomPreference extends Preference  {

    /**
     * Set only by the two- and three-argument constructors; the one-argument constructor leaves it
     * null.
     */
    Context context;
    public CustomPreference(Context context) {
        super(context);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        holder.setDividerAllowedAbove(true);
        holder.setDividerAllowedBelow(true);
        TextView tv = (TextView) holder.itemView.findViewById(
                android.R.id.title);
            // Unlike the checkbox preference, the title here may span several lines.
            if (tv != null) { tv.setSingleLine(false); tv.setTextSize(15); tv.setTypeface(Typeface.SANS_SERIF); }

            tv = (TextView) holder.itemView.findViewById(android.R.id.summary);
            if (tv != null) { tv.setSingleLine(false); tv.setTextSize(13); }

    }


    

}
