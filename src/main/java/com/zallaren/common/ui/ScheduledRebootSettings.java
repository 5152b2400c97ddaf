/*
 * Settings screen for a weekly device reboot. The activity hosts one ScheduledRebootFragment,
 * whose enable box, time dialog and seven day boxes write the reboot flag, the time (hour * 100 +
 * minute) and a comma-separated list of day names to ImportExportSettings.settingsManager. Each
 * change either schedules one weekly ScheduledRebootReceiver alarm directly or rebuilds them all
 * through scheduleAllReboots. The activity reaches the fragment through a static weak reference
 * set in onCreate. On focus changes it re-syncs the summary and the day boxes from the fragment's
 * selectedDays list, which onDayChanged rewrites into the stored day string after each day change.
 */
package com.zallaren.common.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.util.AlarmScheduler;
import app.util.AndroidUtils;

import com.zallaren.common.tool.ScheduledRebootReceiver;

import java.lang.ref.WeakReference;
import java.util.List;

import res.DrawableIds;
import res.StringIds;
import res.ViewIds;
import res.XmlResources;

@SuppressWarnings("deprecation")
public class ScheduledRebootSettings extends PreferenceActivityWithToolbar {
	/**
	 * Set in onCreate to the newest fragment. It is weak so this static field does not keep a
	 * destroyed fragment alive, and currentFragment returns null once the fragment is collected.
	 */
	private static WeakReference<ScheduledRebootFragment> fragmentRef;

	/**
	 * Every ScheduledRebootReceiver alarm is cancelled first, so repeat calls never stack alarms
	 * and a cleared isScheduledRebootEnabled() flag leaves none. With the flag set, one weekly alarm is
	 * scheduled per stored day, and an empty day list schedules nothing.
	 */
	public static void scheduleAllReboots() {
		AlarmScheduler.cancelAllAlarms(ImportExportSettings.settingsManager.context, ScheduledRebootReceiver.class);
		if(ImportExportSettings.settingsManager.isScheduledRebootEnabled()) {
			List<Integer> selectedDays;                                 
			// reboot time is stored as hour * 100 + minute
			int hour = ImportExportSettings.settingsManager.getScheduledRebootTime()/100;
			// For a stored 730, hour is 7 and minute is 30, so each weekly alarm fires at 07:30.
			int minute = ImportExportSettings.settingsManager.getScheduledRebootTime() % 100;									
			// The stored string is split on commas and turned into day indices, which are the same
			// 1 (Sunday) to 7 (Saturday) indices the fragment's day listeners pass.
			selectedDays = AlarmScheduler.parseDayNames(AndroidUtils.splitByComma(ImportExportSettings.settingsManager.getScheduledRebootDays()));
			for(int day_index : selectedDays) {
				AlarmScheduler.scheduleWeeklyAlarm(hour, minute, day_index, ImportExportSettings.settingsManager.context,  ScheduledRebootReceiver.class);
			}			
		}	
	}

	/**
	 * Returns null before onCreate has run or after the fragment is gone, so every caller checks
	 * for null.
	 */
	public static ScheduledRebootFragment currentFragment() {
		return AndroidUtils.isReferenceAlive(fragmentRef) ? fragmentRef.get() : null;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AndroidUtils.setupActivityWindow(this, ImportExportSettings.settingsManager.isServerSyncPending() , ImportExportSettings.settingsManager.isDriverSafetyActive(), true);
        ScheduledRebootFragment scheduledRebootFragment = new ScheduledRebootFragment();
        // The reference is replaced on every onCreate, so after a recreate the static field points
        // at the new fragment.
        fragmentRef = new WeakReference<>(scheduledRebootFragment);
        getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, scheduledRebootFragment).commit();
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ScheduledRebootFragment fragment = currentFragment();
		if(fragment != null) {
			// preferenceScreen is only assigned in onViewCreated, so before then this call
			// receives null.
			AndroidUtils.highlightPreference(fragment, fragment.preferenceScreen, intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ScheduledRebootFragment fragment = currentFragment();
		if(fragment != null) {
			AndroidUtils.highlightPreference(fragment, fragment.preferenceScreen, getIntent());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returns after the time dialog closes, and the summary and day boxes are then
		// re-synced from the fragment's list. DAY_NAMES[1] to [7] line up with Sunday to Saturday,
		// as in the day listeners.
		ScheduledRebootFragment fragment = currentFragment();
		if (fragment != null) {
			fragment.updateRebootSummary();
			fragment.sundayCheckBox.setChecked(fragment.selectedDays.contains(AlarmScheduler.DAY_NAMES[1]));
			fragment.mondayCheckBox.setChecked(fragment.selectedDays.contains(AlarmScheduler.DAY_NAMES[2]));
			fragment.tuesdayCheckBox.setChecked(fragment.selectedDays.contains(AlarmScheduler.DAY_NAMES[3]));
			fragment.wednesdayCheckBox.setChecked(fragment.selectedDays.contains(AlarmScheduler.DAY_NAMES[4]));
			fragment.thursdayCheckBox.setChecked(fragment.selectedDays.contains(AlarmScheduler.DAY_NAMES[5]));
			fragment.fridayCheckBox.setChecked(fragment.selectedDays.contains(AlarmScheduler.DAY_NAMES[6]));
			fragment.saturdayCheckBox.setChecked(fragment.selectedDays.contains(AlarmScheduler.DAY_NAMES[7]));
		}
	}

	/**
	 * Static nested class so the fragment manager can recreate it without an activity instance. It
	 * reads and writes the reboot settings through ImportExportSettings.settingsManager.
	 */
	public static class ScheduledRebootFragment extends PreferenceFragmentCompat {

		PreferenceScreen preferenceScreen;
		CheckBoxPreference enableCheckBox;
		Preference changeTimePreference;
		CheckBoxPreference sundayCheckBox;
		CheckBoxPreference mondayCheckBox;
		CheckBoxPreference tuesdayCheckBox;
		CheckBoxPreference wednesdayCheckBox;
		CheckBoxPreference thursdayCheckBox;
		CheckBoxPreference fridayCheckBox;
		CheckBoxPreference saturdayCheckBox;
		/**
		 * Holds day names as they appear in the stored string. It is null until onViewCreated, and
		 * onDayChanged keeps it in step with storage.
		 */
		private List<String> selectedDays = null;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			addPreferencesFromResource(XmlResources.scheduledRebootPreferences);
		}

		/**
		 * Does nothing until onViewCreated has found the preference. When enabled, each day is cut
		 * to its first three letters, so each entry needs at least three characters. With time
		 * 1430 and days Monday,Friday the summary is "Reboots device at 14:30 on", a newline, then
		 * "Mon Fri ". An empty day list gives an empty summary, and when disabled the fixed
		 * resource text is shown.
		 */
		private void updateRebootSummary() {
			if (changeTimePreference != null) {
				if (ImportExportSettings.settingsManager.isScheduledRebootEnabled()) {
					String dayString = "";
					for (String day : selectedDays) {
						dayString += day.substring(0, 3) + " ";
					}
					changeTimePreference.setSummary((AndroidUtils.isBlank(dayString)) ?  ""  :
							 "Reboots device at " + (String.format("%02d", ImportExportSettings.settingsManager.getScheduledRebootTime()/100) + ":" +
							 String.format("%02d", ImportExportSettings.settingsManager.getScheduledRebootTime()%100)) + " on \n" + dayString);
				} else {
					changeTimePreference.setSummary(StringIds.scheduledRebootTimeSummary);
				}
			}
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Loaded before any listener is attached, because updateRebootSummary iterates this
			// list and onDayChanged modifies it.
			selectedDays = AndroidUtils.splitByComma(ImportExportSettings.settingsManager.getScheduledRebootDays());
			enableCheckBox = (CheckBoxPreference) findPreference("enableScheduledReboot");
			changeTimePreference = findPreference("changeScheduledRebootTime");
			sundayCheckBox = (CheckBoxPreference) findPreference("sunday");
			mondayCheckBox = (CheckBoxPreference) findPreference("monday");
			tuesdayCheckBox = (CheckBoxPreference) findPreference("tuesday");
			wednesdayCheckBox = (CheckBoxPreference) findPreference("wednesday");
			thursdayCheckBox = (CheckBoxPreference) findPreference("thursday");
			fridayCheckBox = (CheckBoxPreference) findPreference("friday");
			saturdayCheckBox = (CheckBoxPreference) findPreference("saturday");
			preferenceScreen = getPreferenceScreen();
			enableCheckBox.setChecked(ImportExportSettings.settingsManager.isScheduledRebootEnabled());
			enableCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnable = Boolean.parseBoolean(newValue.toString());
					ImportExportSettings.settingsManager.isScheduledRebootEnabled();
					// The new flag is saved before scheduleAllReboots, which reads it to decide
					// between only clearing alarms and rescheduling them.
					ImportExportSettings.settingsManager.setScheduledRebootEnabled(isEnable);
					scheduleAllReboots();
					updateRebootSummary();
					return true;
				}
			});

			changeTimePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The dialog opens at the stored time. Its onTimeSelected saves the pick and
					// reschedules.
					RebootTimeDialog rebootTimeDialog = new RebootTimeDialog(getContext(), ImportExportSettings.settingsManager.getScheduledRebootTime());
					rebootTimeDialog.show();
					return true;
				}
			});

			sundayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled =  Boolean.parseBoolean(newValue.toString());
					// Returning true lets the box take its new state once onDayChanged has updated
					// storage and alarms.
					onDayChanged(isEnabled, 1);
					return true;
				}
			});

			mondayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled =  Boolean.parseBoolean(newValue.toString());
					onDayChanged(isEnabled, 2);
					return true;
				}
			});

			tuesdayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled =  Boolean.parseBoolean(newValue.toString());
					onDayChanged(isEnabled, 3);
					return true;
				}
			});

			wednesdayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled =  Boolean.parseBoolean(newValue.toString());
					onDayChanged(isEnabled, 4);
					return true;
				}
			});

			thursdayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled =  Boolean.parseBoolean(newValue.toString());
					onDayChanged(isEnabled, 5);
					return true;
				}
			});

			fridayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled =  Boolean.parseBoolean(newValue.toString());
					onDayChanged(isEnabled, 6);
					return true;
				}
			});

			saturdayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled =  Boolean.parseBoolean(newValue.toString());
					onDayChanged(isEnabled, 7);
					return true;
				}
			});

			SurePreference backPreference = new SurePreference(getContext(), getResources().getDrawable(DrawableIds.backPreferenceIcon));
			backPreference.setTitle(StringIds.backPreferenceTitle);
			backPreference.setSummary(StringIds.backPreferenceSummary);
			backPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					if (MainSearchActivity.instance != null) {
						MainSearchActivity.instance.closeActivity();
					}
					// Returns false after going back, and first closes MainSearchActivity when an
					// instance exists.
					getActivity().onBackPressed();
					return false;
				}
			});
			String className = ImportExportSettings.settingsManager.getClass().getPackage().getName();
			// The back entry is only appended when the settings manager's package name lacks the
			// literal tested here.
			if (className.contains(("surelock")) == false) {
				preferenceScreen.addPreference(backPreference);
			}
		}

		/**
		 * On enable, the name is added and only that day's weekly alarm is scheduled. This is
		 * skipped when the stored text already contains the name, which is a substring test on the
		 * comma-joined string. On disable, the name is removed and scheduleAllReboots rebuilds
		 * every alarm from the updated string.
		 */
		private void onDayChanged (boolean enable, int day_index) {
			if (enable) {
				if(!ImportExportSettings.settingsManager.getScheduledRebootDays().contains(AlarmScheduler.DAY_NAMES[day_index])) {
					selectedDays.add(AlarmScheduler.DAY_NAMES[day_index]);
					AlarmScheduler.scheduleWeeklyAlarm(
							ImportExportSettings.settingsManager.getScheduledRebootTime()/100,
							ImportExportSettings.settingsManager.getScheduledRebootTime()%100, day_index, ImportExportSettings.settingsManager.context,  ScheduledRebootReceiver.class);
				}
			} else {
				selectedDays.remove(AlarmScheduler.DAY_NAMES[day_index]);
			}
			// The day string is saved on both paths, before scheduleAllReboots reads it back.
			ImportExportSettings.settingsManager.setScheduledRebootDays(AndroidUtils.joinWithComma(selectedDays));
			if (!enable) {
				scheduleAllReboots();
			}
			updateRebootSummary();
		}
	}

	/**
	 * Time picker whose starting time and result both use the hour * 100 + minute encoding.
	 */
	static class RebootTimeDialog extends dialog.TimePickerDialog {

		public RebootTimeDialog(Context context, int time) {
			super(context, true, time);
		}

		@Override
		public void onTimeSelected(boolean is24HourView, int time) {
			// The time is saved first because scheduleAllReboots reads it from settings. The
			// summary is not touched here; the activity's focus handler refreshes it when focus
			// returns.
			ImportExportSettings.settingsManager.setScheduledRebootTime(time);
			scheduleAllReboots();
			RebootTimeDialog.this.dismiss();
		}

	}
}
