/*
 * Shows a settings screen with one preference warning that USB debugging is on. onCreate sets up
 * the window and puts WarningSettingsFragment in the container. When that fragment builds its
 * screen, it writes the screen and the warning row into the activity's fields. onResume and
 * onNewIntent use those fields to highlight a preference named by the intent. onResume also
 * removes the warning row when ADB is off.
 */
package com.zallaren.common.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;

import app.util.AndroidUtils;

import com.zallaren.common.tool.SettingsStore;

/**
 * Activity showing the warning preferences.
 */
public class WarningPreference extends PreferenceActivityWithToolbar {

  private Preference warningPreference;
  private PreferenceScreen screen;
  private WarningPreference.WarningSettingsFragment fragment;

    /**
     * A preference fragment
     */
    public static class WarningSettingsFragment extends PreferenceFragmentCompat {
        @Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // One warning row (USB debugging is on), handed to the activity that shows or drops it.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            Preference warning = new Preference(getContext());
            warning.setKey("adbWarning");
            warning.setTitle(com.lordalia.R.string.adb_warning_title);
            warning.setSummary(com.lordalia.R.string.adb_warning_summary);
            screen.addPreference(warning);
            setPreferenceScreen(screen);
            // The cast assumes the fragment is hosted by WarningPreference; the two fields written
            // below are what onResume and onNewIntent rely on.
            WarningPreference activity = (WarningPreference) getActivity();
            activity.screen = screen;
            activity.warningPreference = warning;
        }
    }

    @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Window setup is skipped entirely while ImportExportSettings.settingsManager is null.
      SettingsStore settingsStore = ImportExportSettings.settingsManager;
      if (settingsStore != null) {
          AndroidUtils.setupActivityWindow(this,
                  settingsStore.isServerSyncPending(), ImportExportSettings.settingsManager.isDriverSafetyActive(), true);
      }
      fragment = new WarningSettingsFragment();
      // replace drops any fragment already in the container before adding this one.
      getSupportFragmentManager().beginTransaction().replace(res.ViewIds.fragmentContainer, fragment).commit();
  }

      @Override
      protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Uses the new intent directly, because this method does not pass it to setIntent.
        AndroidUtils.highlightPreference(fragment, screen, intent);
      }

      @Override
      protected void onResume() {
        super.onResume();

        AndroidUtils.highlightPreference(fragment, screen,getIntent());

        // Removal happens on each resume while ADB is off. Nothing here adds the row back if ADB
        // is turned on again later, until the fragment rebuilds its screen.
        if (!AndroidUtils.isAdbEnabled(this)) {
          screen.removePreference(warningPreference);
        }
      }
}
