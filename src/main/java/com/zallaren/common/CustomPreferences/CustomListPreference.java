/*
 * A list preference that replaces the framework's choice dialog with its own Dialog, built from
 * style, layout and view ids. showDialog opens it only when none is showing. The dialog lists the
 * entries in a single-choice ListView with the current value checked. A tap goes to onItemClick,
 * which saves that entry's value through the change listener and dismisses the dialog. onBindView
 * sizes the title and summary text like the other custom preferences.
 */
package com.zallaren.common.CustomPreferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.util.FileLogger;

import res.LayoutIds;
import res.StyleIds;
import res.ViewIds;

public class CustomListPreference extends ListPreference
        implements AdapterView.OnItemClickListener {
    /**
     * Position of the last tapped row, used to index getEntryValues.
     */
    private int selectedIndex;
    private CharSequence dialogTitle;
    /**
     * The custom dialog last created; showDialog checks it to avoid opening a second one.
     */
    Dialog  dialog;

    protected CustomListPreference() {
        super(null);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void showCustomDialog() {

        try
        {
            dialog = new Dialog (
                    getContext(), StyleIds.dialogTheme);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(LayoutIds.listPreferenceDialog);

            dialogTitle = getDialogTitle();
            // Falls back to the preference title when no separate dialog title is set.
            if (dialogTitle == null) {
                dialogTitle = getTitle();
            }
            TextView titleTextView = (TextView)dialog.findViewById(
                    ViewIds.dialogTitle);
            // A layout without the title view makes this throw, and the catch below then ends the
            // method before show is reached.
            titleTextView.setText(dialogTitle);

            ListView listView = (ListView) dialog.findViewById(
                    android.R.id.list);
            ListAdapter adapter = new ArrayAdapter<CharSequence>(
                    getContext(), LayoutIds.listPreferenceItem, getEntries());
            listView.setAdapter(adapter);

            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // findIndexOfValue returns -1 when the current value matches none of the entry values.
            int index = findIndexOfValue(getValue());
            listView.setItemChecked(index, true);

            // Taps are handled by this preference's onItemClick, which also closes the dialog.
            listView.setOnItemClickListener(this);
            dialog.show();
        }
        catch(Exception e)
        {
            FileLogger.logInfo("Caught Exception in Custom List Preference Dialog's"+e);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView tv = (TextView) view.findViewById(
                android.R.id.title); if (tv != null) { tv.setSingleLine(true);
            tv.setTextSize(15); }

        tv = (TextView) view.findViewById(
                android.R.id.summary); if (tv != null) { tv.setSingleLine(false);
            tv.setTextSize(13); }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        // Marks the positive button as the one clicked, as DialogPreference does for its own
        // dialog; the value itself is set by the lines below.
        this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        // Example: with entry values {"a","b","c"} and a tap on row 1, "b" is stored only if
        // callChangeListener returns true.
        if (selectedIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[selectedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
        // Dismissed whether or not the listener accepted the value, so a rejected choice just
        // closes the dialog.
        dialog.dismiss();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Since we're creating an adapter to display multiple choices
        // we need to override some of ListPreference's behavior
        if (getEntries() != null && getEntryValues() != null) {
            selectedIndex = findIndexOfValue(getValue());
            // pass null so no listener is attached by ListPreference
            builder.setTitle(null);
            builder.setPositiveButton(null, null);
        } else {
            // With entries or entry values missing, the framework's normal builder setup is kept.
            super.onPrepareDialogBuilder(builder);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void showDialog(Bundle state) {
        try {

            // A dialog still showing is left alone, so repeated clicks don't stack dialogs; the
            // saved state bundle is not used.
            if (dialog == null || !dialog.isShowing()) {
                showCustomDialog();
            }
        } catch (Exception e) {

            FileLogger.logInfo("Caught Exception in opening Custom List Preference Dialog's"
                    + e);
        }



    }
}
