/*
 * Click handler for the browse icon in the browse dialog. It stores the display options and a
 * FileSelectListener in static AndroidFileBrowser fields, then starts the browser activity, and
 * the listener writes the chosen path into the dialog's text field.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zallaren.common.ui.AndroidFileBrowser;

class BrowseClickListener implements View.OnClickListener {
    final EditText text;
    final boolean largeIcons;
    final boolean showTitleBar;
    final boolean transparentBackground;
    final Context context;

    BrowseClickListener(EditText text, boolean largeIcons, boolean showTitleBar, boolean transparentBackground, Context context) {
        this.text = text;
        this.largeIcons = largeIcons;
        this.showTitleBar = showTitleBar;
        this.transparentBackground = transparentBackground;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        // These are static browser settings, so they must be set before the activity starts, and
        // each click overwrites them.
        AndroidFileBrowser.setSelectionListener(new FileSelectListener(this));
        AndroidFileBrowser.showTitleBar = showTitleBar;
        AndroidFileBrowser.transparentBackground = transparentBackground;
        AndroidFileBrowser.largeIcons = largeIcons;

        context.startActivity(new Intent(context, AndroidFileBrowser.class));
    }
}
