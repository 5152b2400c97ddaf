/*
 * Settings screen for how an exit notification is sent: by mail, through MDM, or both. The
 * activity hosts a NotifyPreferencesFragment and keeps only a weak static reference to it, so
 * getFragment returns the live fragment or null without keeping it in memory. onResume uses that
 * fragment to highlight a preference, passing along the launching intent. The fragment mirrors two
 * checkboxes into SettingsStore and asks for and checks a mail address when mail is switched on.
 * It also disables the MDM option when its package is absent and may add a back entry.
 */
package com.zallaren.common.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import app.util.AndroidUtils;

import com.zallaren.common.tool.SettingsStore;

import java.lang.ref.WeakReference;

import res.DrawableIds;
import res.StringIds;
import res.ViewIds;

public class NotifyOnExit extends PreferenceActivityWithToolbar {

    /**
     * Overwritten by each onCreate, so it points to the fragment of the most recently created
     * activity.
     */
    private static WeakReference<NotifyPreferencesFragment> fragmentReference = null;

    public static NotifyPreferencesFragment getFragment() {
        // Returns null before any onCreate and after the fragment has been garbage collected.
        return AndroidUtils.isReferenceAlive(fragmentReference) ? fragmentReference.get() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.setupActivityWindow(this, ImportExportSettings.settingsManager.isServerSyncPending(), ImportExportSettings.settingsManager.isDriverSafetyActive(), true);
        NotifyPreferencesFragment fragment = new NotifyPreferencesFragment();
        fragmentReference = new WeakReference<>(fragment);
        // replace rather than add, so the container ends up holding only the new fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(ViewIds.fragmentContainer, fragment)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotifyPreferencesFragment fragment = getFragment();
        if (fragment != null) {
            // The fragment's preferenceScreen is filled only in onViewCreated, so it is still null
            // if the view does not exist yet.
            AndroidUtils.highlightPreference(fragment, fragment.preferenceScreen, getIntent());
        }
    }

    public static class NotifyPreferencesFragment extends SearchablePreferenceFragment {
        private CheckBoxPreference mailPreference;
        private CheckBoxPreference mdmPreference;
        /**
         * Set in onViewCreated and read by the activity in onResume.
         */
        private PreferenceScreen preferenceScreen;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(res.XmlResources.notifyOnExitPreferences);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            preferenceScreen = getPreferenceScreen();
            // Both keys must exist in notifyOnExitPreferences as CheckBoxPreference, or the casts
            // and setChecked calls fail.
            mailPreference = (CheckBoxPreference) findPreference("notifythroughmail");
            mdmPreference = (CheckBoxPreference) findPreference("notifythroughmdm");
            // Checkbox states are taken from SettingsStore each time the view is created.
            mdmPreference.setChecked(SettingsStore.isNotifyThroughMdm());
            mailPreference.setChecked(SettingsStore.isNotifyThroughMail());

            Preference notifyThroughMdm = findPreference("notifythroughmdm");
            // These MDM changes apply only when the com.lordalia package is not installed.
            if (!AndroidUtils.isPackageInstalled(getContext().getApplicationContext(), "com.lordalia")) {
                notifyThroughMdm.setEnabled(false);
                mdmPreference.setSummary(StringIds.nixNotInstalled);
            }
            mailPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is stored before any validation, so switching mail on records
                    // true at once. Only the dialog below can switch it back off.
                    SettingsStore.setNotifyThroughMail(Boolean.parseBoolean(newValue.toString()));
                    if (Boolean.parseBoolean(newValue.toString())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("Enter Email Id");
                        final EditText input = new EditText(getContext());
                        builder.setView(input);
                        // The field starts with the previously registered address.
                        input.setText(SettingsStore.getRegisterMailForExitNotification());
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String mailId = input.getText().toString();
                                if (AndroidUtils.isBlank(mailId) || (!mailId.contains("@")) || (!mailId.contains("."))) {
                                    mailPreference.setChecked(false);
                                    SettingsStore.setNotifyThroughMail(false);
                                    Toast.makeText(getContext().getApplicationContext(), "Invalid Email", Toast.LENGTH_SHORT).show();
                                } else {
                                    SettingsStore.setRegisterMailForExitNotification(mailId);
                                }
                            }
                        });
                        builder.show();
                    }
                    // Returning true lets the checkbox take the new value. For an invalid address,
                    // the Ok handler's setChecked(false) later overrides it.
                    return true;
                }
            });

            mdmPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stores the flag without any further check.
                    SettingsStore.setNotifyThroughMdm(Boolean.parseBoolean(newValue.toString()));

                    return true;
                }
            });

            // The screen XML must contain a category with the key "back" to receive the back
            // entry.
            PreferenceCategory preferenceCategory = (PreferenceCategory) preferenceScreen.findPreference("back");
            Preference backButton = new SurePreference(getContext(), getResources().getDrawable(DrawableIds.backIcon));
            backButton.setTitle(StringIds.backTitle);
            backButton.setSummary(StringIds.backSummary);
            backButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getActivity().onBackPressed();
                    // Triggers back navigation in the host activity, then returns false.
                    return false;
                }
            });
            //The back button is only added when the settings do not come from a surelock package
            if (!ImportExportSettings.settingsManager.getClass().getPackage().getName().contains("surelock")) {
                preferenceCategory.addPreference(backButton);
            }
        }
    }
}
