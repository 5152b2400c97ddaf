/*
 * A Preference that picks one of two layouts by package name and shows its own stored icon in the
 * layout's iconView, hiding that view when there is no icon. setIcon updates both this copy and
 * the base class.
 */
package com.zallaren.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import res.LayoutIds;
import res.ViewIds;

public final class SurePreference extends Preference {
    private Drawable icon;

    public SurePreference(Context context, Drawable icon) {
        super(context);
        this.icon = icon;
        // Only the package name "com.lordalia" selects lordaliaLayout; every other package gets
        // defaultLayout.
        setLayoutResource(context.getPackageName().equals("com.lordalia")?
                LayoutIds.lordaliaLayout:
                LayoutIds.defaultLayout);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final ImageView iconView = (ImageView) holder.itemView.findViewById(ViewIds.iconView);
        // When the layout has no iconView, nothing is changed.
        if (null != iconView && null != icon) {
            iconView.setImageDrawable(icon);
            iconView.setVisibility(View.VISIBLE);
        } else if(null != iconView) iconView.setVisibility(View.GONE);
    }

    @Override
    public final void setIcon(Drawable icon) {
        // The field is updated before super.setIcon, so a rebind triggered by the base class
        // already sees the new icon.
        this.icon = icon;
        super.setIcon(icon);
    }
}
