/*
 * Lets the user turn scheduled reboots on, pick a time and tick weekdays, saving each change to
 * NixSettings at once and keeping the alarms in step. Every alarm targets ScheduledRebootReceiver.
 * scheduleReboots cancels them all and sets one weekly alarm per stored day, while setDayEnabled
 * adds one alarm when a day is ticked and rebuilds them all when one is unticked. Static methods
 * reach the visible fragment through a weak reference to refresh its summary.
 */
package com.lordalia;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.zallaren.common.ui.PreferenceActivityWithToolbar;
import com.zallaren.common.ui.SearchablePreferenceFragment;
import com.zallaren.common.ui.SurePreference;

import app.util.AlarmScheduler;
import app.util.AndroidUtils;
import widgets.TimeChooserDialog;

import java.util.List;
import java.lang.ref.WeakReference;

/**
 * Settings screen for scheduled reboots. The on/off flag is kept through setScheduledRebootEnabled and the time
 * through setScheduledRebootTime as hours*100+minutes. The days are kept through setScheduledRebootDays as a
 * comma-separated list of DAY_NAMES entries.
 */
public class ScheduledRebootSettings extends PreferenceActivityWithToolbar {

    /**
     * Weak, so this static field does not keep a closed screen's fragment in memory; getFragment
     * returns null once it has been collected.
     */
    private static WeakReference<ScheduledRebootFragment> fragmentReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScheduledRebootFragment fragment = new ScheduledRebootFragment();
        // Each new activity replaces the reference, so static callers reach the most recently
        // created fragment.
        fragmentReference = new WeakReference<>(fragment);

        // Display the fragment as the main content
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The window regains focus when the time dialog closes, and this refresh is what shows the
        // new time in the summary, since onTimeSet does not update it.
        super.onWindowFocusChanged(hasFocus);

        if (getFragment() != null) {
            updateSummary();

            // Checkboxes are matched by DAY_NAMES index, 1 for Sunday through 7 for Saturday, the
            // same numbering the day listeners pass to setDayEnabled.
            List<String> splittedData = AndroidUtils.splitByComma(NixSettings.instance.getScheduledRebootDays());

            if (splittedData != null && splittedData.size() > 0) {
                getFragment().sundayPreference.setChecked(splittedData.contains(AlarmScheduler.DAY_NAMES[1]));
                getFragment().mondayPreference.setChecked(splittedData.contains(AlarmScheduler.DAY_NAMES[2]));
                getFragment().tuesdayPreference.setChecked(splittedData.contains(AlarmScheduler.DAY_NAMES[3]));
                getFragment().wednesdayPreference.setChecked(splittedData.contains(AlarmScheduler.DAY_NAMES[4]));
                getFragment().thursdayPreference.setChecked(splittedData.contains(AlarmScheduler.DAY_NAMES[5]));
                getFragment().fridayPreference.setChecked(splittedData.contains(AlarmScheduler.DAY_NAMES[6]));
                getFragment().saturdayPreference.setChecked(splittedData.contains(AlarmScheduler.DAY_NAMES[7]));
            } else {
                // An empty stored list unticks all seven days.
                getFragment().sundayPreference.setChecked(false);
                getFragment().mondayPreference.setChecked(false);
                getFragment().tuesdayPreference.setChecked(false);
                getFragment().wednesdayPreference.setChecked(false);
                getFragment().thursdayPreference.setChecked(false);
                getFragment().fridayPreference.setChecked(false);
                getFragment().saturdayPreference.setChecked(false);
            }
        }
    }

    public static ScheduledRebootFragment getFragment() {
        return AndroidUtils.isReferenceAlive(fragmentReference) ? fragmentReference.get() : null;
    }

    /**
     * Leaves the summary empty unless reboots are enabled and at least one day is stored.
     */
    private static void updateSummary() {
        if (getFragment() == null)
            return;

        if (getFragment().rebootTimePreference != null) {
            String summary = "";

            if (NixSettings.instance.isScheduledRebootEnabled()) {
                String daysStr = "";
                List<String> splittedData = AndroidUtils.splitByComma(NixSettings.instance.getScheduledRebootDays());

                for (String day : splittedData) {
                    // Each stored day name is cut to its first three characters and followed by a
                    // space.
                    daysStr += day.substring(0, 3) + " ";
                }

                if (!AndroidUtils.isBlank(daysStr)) {
                    // Hours and minutes are zero-padded to two digits, so a stored time of 905
                    // shows as "09:05", followed by a new line with the day abbreviations.
                    summary = "Reboots device at " + String.format("%02d", (NixSettings.instance.getScheduledRebootTime() / 100)) + ":" + String.format("%02d", (NixSettings.instance.getScheduledRebootTime() % 100)) + " on \n" + daysStr;
                }
            }

            getFragment().rebootTimePreference.setSummary(summary);
        }
    }

    /**
     * Rebuilds every reboot alarm from the stored settings. All alarms are cancelled first, so
     * when reboots are off or no days are stored, none remain.
     */
    public static void scheduleReboots() {
        AlarmScheduler.cancelAllAlarms(NixSettings.instance.context, ScheduledRebootReceiver.class);

        if (NixSettings.instance.isScheduledRebootEnabled()) {
            int hours = NixSettings.instance.getScheduledRebootTime() / 100;
            int mins = NixSettings.instance.getScheduledRebootTime() % 100;

            String daysStr = NixSettings.instance.getScheduledRebootDays();

            if (!AndroidUtils.isBlank(daysStr)) {
                List<String> splittedData = AndroidUtils.splitByComma(daysStr);

                if (splittedData != null && splittedData.size() > 0) {
                    List<Integer> days = AlarmScheduler.parseDayNames(splittedData);

                    for (Integer day : days) {
                        AlarmScheduler.scheduleWeeklyAlarm(hours, mins, day, NixSettings.instance.context, ScheduledRebootReceiver.class);
                    }
                }
            }
        }
    }

    /**
     * day is a DAY_NAMES index from 1 (Sunday) to 7 (Saturday). The stored list is saved before
     * any rescheduling, because scheduleReboots reads it back.
     */
    public static void setDayEnabled(boolean selected, int day) {
        List<String> splittedData = AndroidUtils.splitByComma(NixSettings.instance.getScheduledRebootDays());

        if (selected) {
            // Ticking a day already in the list changes nothing and sets no second alarm. A newly
            // ticked day gets only its own alarm, added to those already set without cancelling
            // them.
            if (!splittedData.contains(AlarmScheduler.DAY_NAMES[day])) {
                splittedData.add(AlarmScheduler.DAY_NAMES[day]);

                int hours = NixSettings.instance.getScheduledRebootTime() / 100;
                int mins = NixSettings.instance.getScheduledRebootTime() % 100;

                AlarmScheduler.scheduleWeeklyAlarm(hours, mins, day, NixSettings.instance.context, ScheduledRebootReceiver.class);
            }
        } else {
            // Removing a name that is not in the list leaves the list unchanged.
            splittedData.remove(AlarmScheduler.DAY_NAMES[day]);
        }

        NixSettings.instance.setScheduledRebootDays(AndroidUtils.joinWithComma(splittedData));
        if (!selected) {
            // Rescheduled from the stored list, so the unticked day's alarm goes.
            scheduleReboots();
        }

        updateSummary();
    }

    /**
     * Holds the preference views that the outer class reads directly. Each listener calls an outer
     * static method that saves the value and reschedules at once, and returns true so the
     * preference takes its new state.
     */
    public static class ScheduledRebootFragment extends SearchablePreferenceFragment {
        private Preference rebootTimePreference;
        private CheckBoxPreference enableRebootPreference;
        private CheckBoxPreference sundayPreference;
        private CheckBoxPreference mondayPreference;
        private CheckBoxPreference tuesdayPreference;
        private CheckBoxPreference wednesdayPreference;
        private CheckBoxPreference thursdayPreference;
        CheckBoxPreference fridayPreference;
        private CheckBoxPreference saturdayPreference;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // These keys must exist in the preference XML loaded by onCreatePreferences, because
            // the listener setup below uses every field.
            enableRebootPreference = (CheckBoxPreference) findPreference("enableScheduledReboot");
            rebootTimePreference = findPreference("changeScheduledRebootTime");

            sundayPreference = (CheckBoxPreference) findPreference("sunday");
            mondayPreference = (CheckBoxPreference) findPreference("monday");
            tuesdayPreference = (CheckBoxPreference) findPreference("tuesday");
            wednesdayPreference = (CheckBoxPreference) findPreference("wednesday");
            thursdayPreference = (CheckBoxPreference) findPreference("thursday");
            fridayPreference = (CheckBoxPreference) findPreference("friday");
            saturdayPreference = (CheckBoxPreference) findPreference("saturday");

            PreferenceGroup parent = getPreferenceScreen();

            // Only the enable box is set from storage here; the day boxes and the summary are
            // filled in by onWindowFocusChanged.
            enableRebootPreference.setChecked(NixSettings.instance.isScheduledRebootEnabled());

            enableRebootPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue carries the box's new checked state, read through its string form.
                    boolean val = Boolean.parseBoolean(newValue.toString());
                    NixSettings.instance.setScheduledRebootEnabled(val);
                    // Turning reboots on or off rebuilds all alarms; switching off removes them
                    // but keeps the stored days and time.
                    scheduleReboots();
                    updateSummary();
                    return true;
                }
            });

            rebootTimePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog opens at the stored time; its onTimeSet saves the choice and
                    // reschedules.
                    new RebootTimeDialog(getActivity(), NixSettings.instance.getScheduledRebootTime()).show();
                    return true;
                }
            });

            sundayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean val = Boolean.parseBoolean(newValue.toString());
                    setDayEnabled(val, 1);
                    return true;
                }
            });

            mondayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean val = Boolean.parseBoolean(newValue.toString());
                    setDayEnabled(val, 2);
                    return true;
                }
            });

            tuesdayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean val = Boolean.parseBoolean(newValue.toString());
                    setDayEnabled(val, 3);
                    return true;
                }
            });

            wednesdayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean val = Boolean.parseBoolean(newValue.toString());
                    setDayEnabled(val, 4);
                    return true;
                }
            });

            thursdayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean val = Boolean.parseBoolean(newValue.toString());
                    setDayEnabled(val, 5);
                    return true;
                }
            });

            fridayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean val = Boolean.parseBoolean(newValue.toString());
                    setDayEnabled(val, 6);
                    return true;
                }
            });

            saturdayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean val = Boolean.parseBoolean(newValue.toString());
                    setDayEnabled(val, 7);
                    return true;
                }
            });

            // A Done entry is appended after the XML preferences, and tapping it acts like
            // pressing Back.
            Preference preference = new SurePreference(getContext(), getResources().getDrawable(R.drawable.done));
            preference.setTitle(R.string.mmDoneTitle);
            preference.setSummary(R.string.mmDoneText);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getActivity().onBackPressed();
                    return false;
                }
            });
            parent.addPreference(preference);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.scheduledrebootsettings);
        }
    }

    /**
     * Saves the chosen time, stored as hours*100+minutes, and rebuilds all alarms so every stored
     * day moves to the new time.
     */
    static class RebootTimeDialog extends TimeChooserDialog {
        public RebootTimeDialog(Context context, int time) {
            super(context, true, time);
        }

        @Override
        public void onTimeSet(boolean okButton, int time) {
            NixSettings.instance.setScheduledRebootTime(time);
            scheduleReboots();
            dismiss();
        }
    }
}
