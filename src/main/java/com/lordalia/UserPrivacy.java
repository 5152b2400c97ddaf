/*
 * Settings screen with three privacy checkboxes: unattended remote support, unattended location
 * tracking and download notification. The activity places a PrivacyPreferenceFragment in its
 * container and keeps a weak static reference to it. Other code can fetch the fragment through
 * getFragment and call refreshPreferences to reload the checkboxes from stored settings. Each
 * checkbox writes its new value straight to storage when it changes. The download-notification
 * value is also handed to ThreadRegistry. A "Done" entry is added in code to the "back" category
 * and acts like the back button.
 */
package com.lordalia;

import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.zallaren.common.ui.ImportExportSettings;
import com.zallaren.common.ui.PreferenceActivityWithToolbar;
import com.zallaren.common.ui.SurePreference;

import app.util.AndroidUtils;

import java.lang.ref.WeakReference;

public class UserPrivacy extends PreferenceActivityWithToolbar {

	/**
	 * Weak, so this static field does not keep a destroyed fragment and its activity in memory;
	 * each onCreate points it at the newest fragment.
	 */
	private static WeakReference<PrivacyPreferenceFragment> fragmentRef;

	/**
	 * Returns null before any fragment is created or once AndroidUtils.isReferenceAlive reports
	 * the reference as not alive, so callers must check for null.
	 */
	public static PrivacyPreferenceFragment getFragment() {
		return AndroidUtils.isReferenceAlive(fragmentRef) ? fragmentRef.get() : null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle();
		
		PrivacyPreferenceFragment fragment = new PrivacyPreferenceFragment();
		// The transaction commit runs later, not at once, so the fragment held here may not have
		// reached onViewCreated when getFragment returns it.
		fragmentRef = new WeakReference<>(fragment);
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.fragment_container, fragment)
		.commit();
		
	}

	private void setActionBarTitle() {
		getSupportActionBar().setTitle("User Privacy");
	}

	public static class PrivacyPreferenceFragment extends PreferenceFragmentCompat {

        private CheckBoxPreference allowUnattendedRsPref;
        private CheckBoxPreference allowUnattendedLocationPref;
        private CheckBoxPreference downloadNotificationPref;

        /**
         * Relies on the three fields set in onViewCreated, so it may only be called after that
         * method has run.
         */
        protected void refreshPreferences() {
            allowUnattendedRsPref.setChecked(ImportExportSettings.settingsManager.isUnattendedRemoteSupport());
            allowUnattendedLocationPref.setChecked(ImportExportSettings.settingsManager.isUnattendedLocationTracking());
            downloadNotificationPref.setChecked(NixSettings.isDownloadNotification());
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The preference screen already exists here, because onCreatePreferences inflates it
            // before the view is created.
            PreferenceGroup root = getPreferenceScreen();

            //Unattended Remote Step
            allowUnattendedRsPref = (CheckBoxPreference) findPreference("allowUnattendedRSPreference");
            // The starting state is read from the settings manager rather than from the checkbox's
            // own saved value, so both stay in step.
            allowUnattendedRsPref.setChecked(ImportExportSettings.settingsManager.isUnattendedRemoteSupport());
            allowUnattendedRsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ImportExportSettings.settingsManager.setUnattendedRemoteSupport((Boolean) newValue);
                    // Returning true accepts the change so the checkbox shows the new state; false
                    // would reject it.
                    return true;
                }
            });

            //Unattended Location Track
            allowUnattendedLocationPref = (CheckBoxPreference) findPreference("allowUnattendedLocationPreference");
            allowUnattendedLocationPref.setChecked(ImportExportSettings.settingsManager.isUnattendedLocationTracking());
            allowUnattendedLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ImportExportSettings.settingsManager.setUnattendedLocationTracking((Boolean) newValue);
                    return true;
                }
            });

            //Download Notification
            downloadNotificationPref = (CheckBoxPreference) findPreference("downloadNotificationPreference");
            downloadNotificationPref.setChecked(NixSettings.isDownloadNotification());
            downloadNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean notificationDownload = (Boolean) newValue;
                    NixSettings.setDownloadNotification(notificationDownload);
                    // The value is stored first, and then the download threads get the same value.
                    ThreadRegistry.applyToAll(notificationDownload);
                    return true;
                }
            });

            // The Done entry is built in code and is not part of the XML resource.
            SurePreference backPref = new SurePreference(getContext(), getResources().getDrawable(R.drawable.done));
            backPref.setTitle(R.string.mmDoneTitle);
            backPref.setSummary(R.string.mmDoneText);
            backPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final synchronized boolean onPreferenceClick(Preference pref) {
                    getActivity().onBackPressed();
                    // Returning false reports the click as not handled; the back action has
                    // already run by then.
                    return false;
                }
            });

            // Requires the XML resource to contain a PreferenceCategory with the key "back".
            PreferenceCategory category = (PreferenceCategory) root.findPreference("back");
            category.addPreference(backPref);
        }

		@Override
		public void onCreatePreferences(Bundle arg0, String arg1) {
			// Runs during the fragment's creation, before onViewCreated looks up the preferences
			// by key.
			addPreferencesFromResource(R.xml.user_privacy);
		}

		
	}

}
