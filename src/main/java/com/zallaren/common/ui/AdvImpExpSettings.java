/*
 * Shows the advanced import/export options as three checkboxes: export key, export auto-import
 * settings and force license activation. Each is bound straight to
 * ImportExportSettings.settingsManager, which supplies its initial state and receives every
 * change, with no validation. The activity keeps a static weak reference to its fragment so
 * onNewIntent and onResume can ask AndroidUtils to highlight a preference named in the current
 * intent. The export-key box is locked for a device admin, with a summary chosen from the license
 * configuration.
 */
package com.zallaren.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import app.util.AndroidUtils;

import license.LicenseLoader;

import java.lang.ref.WeakReference;

import res.DrawableIds;
import res.StringIds;
import res.ViewIds;
import res.XmlResources;

public class AdvImpExpSettings extends PreferenceActivityWithToolbar {

    public static class AdvImpExpFragment extends SearchablePreferenceFragment {

        private CheckBoxPreference exportKeyPref;
        private CheckBoxPreference autoImportSettingsPref;
        private CheckBoxPreference forceActivateLicensePref;
        /**
         * Cached in onViewCreated and read by the activity when highlighting.
         */
        private PreferenceScreen preferenceScreen;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            preferenceScreen = getPreferenceScreen();

            /* Backbutton Panel Implementation Starts */
            Preference backNavigationPref = new SurePreference(getContext(), getResources().getDrawable(DrawableIds.backIcon));
            backNavigationPref.setTitle(StringIds.backTitle);
            backNavigationPref.setSummary(StringIds.backSummary);
            backNavigationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final synchronized boolean onPreferenceClick(Preference target) {
                    // Closes an open search activity first, then goes back from this screen.
                    if(MainSearchActivity.instance != null){
                        MainSearchActivity.instance.closeActivity();
                    }
                    getActivity().onBackPressed();
                    return false;
                }
            });

            // The back entry is added only when the settings manager's class package name lacks
            // the checked substring.
            if (!ImportExportSettings.settingsManager.getClass().getPackage().getName().contains("surelock")){ // we will hide the top panel if product is surelock
                ((PreferenceCategory) preferenceScreen.findPreference("back")).addPreference(backNavigationPref);
            }
            /* Backbutton Panel Implementation Ends */

            exportKeyPref = (CheckBoxPreference) preferenceScreen.findPreference("exportKey");
            exportKeyPref.setChecked(ImportExportSettings.settingsManager.isExportKey());
            // For a device admin, the export-key summary depends on whether the license config
            // holds an activation or license key. It also gets the opposite setEnabled value from the
            // non-admin branch.
            if (ImportExportSettings.settingsManager.isDeviceAdmin()) {
                // A null config, or a config with both key fields null, falls through to the plain
                // disabled summary.
                if ((LicenseLoader.getLicenseConfig() != null)
                        && ((LicenseLoader.getLicenseConfig().extended != null) || (LicenseLoader.getLicenseConfig().basic != null))) {
                    exportKeyPref.setSummary(StringIds.exportKeyDisabledLicenseSummary);
                } else {
                    exportKeyPref.setSummary(StringIds.exportKeyDisabledSummary);
                }
                {
                    exportKeyPref.setEnabled(false);
                }
            } else {
                exportKeyPref.setSummary(StringIds.exportKeySummary);
                exportKeyPref.setEnabled(true);
            }
            exportKeyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public synchronized boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Resets the summary to the normal text on every change before storing the new
                    // value.
                    exportKeyPref.setSummary(StringIds.exportKeySummary);
                    ImportExportSettings.settingsManager.setExportKey(Boolean.parseBoolean(newValue.toString()));
                    return true;
                }
            });

            autoImportSettingsPref = (CheckBoxPreference) preferenceScreen.findPreference("export_auto_import_settings");
            autoImportSettingsPref.setChecked(ImportExportSettings.settingsManager.isExportAutoImportSettings());
            autoImportSettingsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ImportExportSettings.settingsManager.setExportAutoImportSettings(Boolean.parseBoolean(newValue.toString()));
                    return true;
                }
            });

            forceActivateLicensePref = (CheckBoxPreference) preferenceScreen.findPreference("forceActivateLicense");
            forceActivateLicensePref.setChecked(ImportExportSettings.settingsManager.isForceActivateLicense());
            forceActivateLicensePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ImportExportSettings.settingsManager.setForceActivateLicense(Boolean.parseBoolean(newValue.toString()));
                    return true;
                }
            });
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootkey) {
            addPreferencesFromResource(XmlResources.advImpExpPrefs);
        }

    }

    /**
     * Static so onNewIntent and onResume can reach the fragment, and weak so it does not keep a
     * destroyed fragment alive. It is replaced on each onCreate.
     */
    private static WeakReference<AdvImpExpFragment> currentFragment;

    public static AdvImpExpFragment getCurrentFragment() {
        // Returns null when the reference was never set or isReferenceAlive reports it is not
        // alive.
        return AndroidUtils.isReferenceAlive(currentFragment) ? currentFragment.get() : null;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.setupActivityWindow(this, ImportExportSettings.settingsManager.isServerSyncPending(),
                ImportExportSettings.settingsManager.isDriverSafetyActive(), true);
        AdvImpExpFragment fragment = new AdvImpExpFragment();
        currentFragment = new WeakReference<>(fragment);
        getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, fragment).commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent, which onResume reads, return this intent instead of the one
        // the activity started with.
        setIntent(intent);
        if (getCurrentFragment() != null)
            AndroidUtils.highlightPreference(getCurrentFragment(), getCurrentFragment().preferenceScreen, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume with the most recent intent.
        if (getCurrentFragment() != null)
            AndroidUtils.highlightPreference(getCurrentFragment(), getCurrentFragment().preferenceScreen, getIntent());
    }

}
