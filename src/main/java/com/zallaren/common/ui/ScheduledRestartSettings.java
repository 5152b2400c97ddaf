/*
 * Settings screen for restarting the app on a schedule. In interval type 1 the app restarts on
 * chosen weekdays at a start time; in type 0 it restarts after a fixed interval. The fragment's
 * enable box and seven day boxes, together with the activity's custom time dialog, store the flag,
 * type, start time, interval and comma-separated days in ImportExportSettings.settingsManager.
 * After a change, scheduleRestarts cancels every ScheduledRestartReceiver alarm and rebuilds them
 * from storage, except that unticking a day cancels only that day's alarm. Times and intervals use
 * hour * 100 + minute, and on focus the activity re-syncs the day category, summary and boxes from
 * storage.
 */
package com.zallaren.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.util.AlarmScheduler;
import app.util.AndroidUtils;

import com.zallaren.common.tool.ScheduledRestartReceiver;
import com.zallaren.common.tool.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.List;

import res.DrawableIds;
import res.LayoutIds;
import res.StyleIds;
import res.StringIds;
import res.ViewIds;
import res.XmlResources;

@SuppressWarnings("deprecation")
public class ScheduledRestartSettings extends PreferenceActivityWithToolbar {
	/**
	 * Set in onCreate. It is weak so this static field does not hold a destroyed fragment, and
	 * currentFragment returns null once the fragment is collected.
	 */
	private static WeakReference<ScheduledRestartFragment> fragmentRef;
	/**
	 * Read in onCreate, refreshed on focus and used only to restore the day checkboxes.
	 */
	private List<String> selectedDays = null;

	/**
	 * Always cancels first, so a call with the feature off leaves no restart alarms and repeated
	 * calls do not duplicate them.
	 */
	private static void scheduleRestarts(Context context, SettingsStore settings) {
		AlarmScheduler.cancelAllAlarms(context, ScheduledRestartReceiver.class);
		if (!settings.isScheduledRestartApp()) {
			return;
		}

		// interval type 1 restarts on selected week days, otherwise after a fixed interval
		if(settings.getScheduledRestartAppIntervalType() == 1) {
			List<Integer> selectedDays;
			// For a stored start time of 930, hour is 9 and minute is 30, and one weekly alarm is
			// set for each listed day index (1 is Sunday, 7 is Saturday).
			int hour = settings.getScheduledRestartAppStartTime() / 100;
			int minute = settings.getScheduledRestartAppStartTime() % 100;
			selectedDays = AlarmScheduler.parseDayNames(AndroidUtils.splitString(settings.getScheduledRestartAppDays(), ","));
			for (int day_index : selectedDays) {
				AlarmScheduler.scheduleWeeklyAlarm(hour, minute, day_index, context, ScheduledRestartReceiver.class);
			}
		} else {
			// A zero interval schedules nothing. For 130, scheduleIntervalAlarm gets hour 1 and
			// minutes 30.
			if(ImportExportSettings.settingsManager.getScheduledRestartAppTimeInterval() > 0) {
				int hour = settings.getScheduledRestartAppTimeInterval() / 100;
				int minutes = settings.getScheduledRestartAppTimeInterval() % 100;
				AlarmScheduler.scheduleIntervalAlarm(hour, minutes, context, ScheduledRestartReceiver.class);
			}
		}
	}

	/**
	 * Returns null before onCreate or once the fragment is collected, so every caller checks for
	 * null.
	 */
	public static ScheduledRestartFragment currentFragment() {
		return AndroidUtils.isReferenceAlive(fragmentRef) ? fragmentRef.get() : null;
	}

	/**
	 * Builds a non-cancelable dialog. Its radio group picks interval or weekday-time mode, and its
	 * picker shows the stored value for that mode. OK saves and reschedules; Cancel just closes.
	 */
	private final Dialog createTimeDialog() {
		final Dialog dialog = new Dialog(this, StyleIds.dialogTheme);
		dialog.setCancelable(false);
		View dialogView = LayoutInflater.from(this).inflate(LayoutIds.scheduledRestartTimeDialog, null);
		RadioButton interval_radio = (RadioButton) dialogView.findViewById(ViewIds.intervalRadioButton);
		RadioButton time_radio = (RadioButton) dialogView.findViewById(ViewIds.timeRadioButton);
		final RadioGroup radio_group = (RadioGroup) dialogView.findViewById(ViewIds.restartTypeRadioGroup);

		final TimePicker timePicker = (TimePicker) dialogView.findViewById(ViewIds.timePicker);
		int maj_ver = Build.VERSION.SDK_INT;
		View interval_linear = dialogView.findViewById(ViewIds.intervalLayout);
		// The separate interval layout stays hidden, and both modes share the one 24-hour time
		// picker.
		interval_linear.setVisibility(View.GONE);
		final TextView header_text = (TextView) dialogView.findViewById(ViewIds.headerText);

		timePicker.setIs24HourView(Boolean.TRUE);

		radio_group.setOnCheckedChangeListener(
				   new RadioGroup.OnCheckedChangeListener() {
				        @Override
				        public void onCheckedChanged(RadioGroup group, int checkedId) {
				        	// Switching mode loads that mode's stored value into the picker. A
				        	// stored 245 shows 02:45, and a stored 0 shows 00:00.
				        	if(checkedId == ViewIds.intervalRadioButton) {
								int temp = ImportExportSettings.settingsManager.getScheduledRestartAppTimeInterval();
								timePicker.setCurrentHour(((temp != 0))?(temp/100):0);
								timePicker.setCurrentMinute(((temp != 0))?(temp%100):0);
				        		header_text.setText("After Every");
				        	} else {
								int temp = ImportExportSettings.settingsManager.getScheduledRestartAppStartTime();
								timePicker.setCurrentHour(((temp != 0))?(temp/100):0);
								timePicker.setCurrentMinute(((temp != 0))?(temp%100):0);
								header_text.setText("Time");
				        	}
				        }
				   });
			// The starting mode follows the stored type: 0 ticks the interval button and any other
			// value ticks the time button. The change listener is already attached, so checking a
			// button also runs it.
			if(ImportExportSettings.settingsManager.getScheduledRestartAppIntervalType() == 0) {
				interval_radio.setChecked(true);
				int temp = ImportExportSettings.settingsManager.getScheduledRestartAppTimeInterval();
				timePicker.setCurrentHour(((temp != 0))?(temp/100):0);
				timePicker.setCurrentMinute(((temp != 0))?(temp%100):0);
				header_text.setText("After Every");
			} else {
				time_radio.setChecked(true);
				int temp = ImportExportSettings.settingsManager.getScheduledRestartAppStartTime();
				timePicker.setCurrentHour(((temp != 0))?(temp/100):0);
				timePicker.setCurrentMinute(((temp != 0))?(temp%100):0);
				header_text.setText("Time");
			}

		dialogView.findViewById(ViewIds.okButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public synchronized void onClick(View v) {
						int selectedTime = 0;
						// Interval mode rejects 00:00 with a toast and keeps the dialog open.
						// Picking 1 h 15 m stores type 0 and interval 115. Time mode accepts any
						// value, including midnight as 0, and stores type 1 with the start time.
						if (radio_group.getCheckedRadioButtonId() == ViewIds.intervalRadioButton) {
							selectedTime = timePicker.getCurrentHour() * 100 + timePicker.getCurrentMinute();
							if (selectedTime == 0) {								
								Toast.makeText(ScheduledRestartSettings.this, "Enter vaild time", Toast.LENGTH_LONG).show();
								return;
							}
							ImportExportSettings.settingsManager.setScheduledRestartAppIntervalType(0);
							ImportExportSettings.settingsManager.setScheduledRestartAppTimeInterval(selectedTime);
						} else {
							selectedTime = timePicker.getCurrentHour() * 100 + timePicker.getCurrentMinute();
							ImportExportSettings.settingsManager.setScheduledRestartAppIntervalType(1);
							ImportExportSettings.settingsManager.setScheduledRestartAppStartTime(selectedTime);
						}
						// Runs after the new type and value are saved, since scheduleRestarts
						// reads them from settings. The summary is then refreshed if the fragment
						// still exists.
						scheduleRestarts(ImportExportSettings.settingsManager.context, ImportExportSettings.settingsManager);
						if (currentFragment() != null) {
							currentFragment().updateRestartSummary();
						}
						dialog.dismiss();
					}
				});

		dialogView.findViewById(ViewIds.cancelButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public synchronized void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.setContentView(dialogView);
		return dialog;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.setupActivityWindow(this, ImportExportSettings.settingsManager.isServerSyncPending() , ImportExportSettings.settingsManager.isDriverSafetyActive(), true);
        // The activity's copy of the day list, only used to restore the day boxes.
        selectedDays = AndroidUtils.splitByComma(ImportExportSettings.settingsManager.getScheduledRestartAppDays());
        ScheduledRestartFragment scheduledRestartFragment = new ScheduledRestartFragment();
        fragmentRef = new WeakReference<>(scheduledRestartFragment);
        // The fragment is created fresh on every onCreate and the weak reference is pointed at it
        // before the transaction commits.
        getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, scheduledRestartFragment).commit();
    }

	@Override
	protected void onResume() {
		super.onResume();
		ScheduledRestartFragment fragment = currentFragment();
		if (fragment != null) {
			AndroidUtils.highlightPreference(fragment, fragment.preferenceScreen, getIntent());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ScheduledRestartFragment fragment = currentFragment();
		if (fragment != null) {
            // Day boxes are only usable in weekday mode with the feature enabled, the same rule
            // the enable listener applies.
            if (ImportExportSettings.settingsManager.getScheduledRestartAppIntervalType() == 1 && ImportExportSettings.settingsManager.isScheduledRestartApp()) {
                fragment.restartDaysCategory.setEnabled(true);
            } else {
                fragment.restartDaysCategory.setEnabled(false);
            }
            fragment.updateRestartSummary();
            // The days are re-read here because onDayChanged writes only to storage and never to
            // this list.
            selectedDays = AndroidUtils.splitByComma(ImportExportSettings.settingsManager.getScheduledRestartAppDays());
            fragment.sundayCheckBox.setChecked(selectedDays.contains(AlarmScheduler.DAY_NAMES[1]));
            fragment.mondayCheckBox.setChecked(selectedDays.contains(AlarmScheduler.DAY_NAMES[2]));
            fragment.tuesdayCheckBox.setChecked(selectedDays.contains(AlarmScheduler.DAY_NAMES[3]));
            fragment.wednesdayCheckBox.setChecked(selectedDays.contains(AlarmScheduler.DAY_NAMES[4]));
            fragment.thursdayCheckBox.setChecked(selectedDays.contains(AlarmScheduler.DAY_NAMES[5]));
            fragment.fridayCheckBox.setChecked(selectedDays.contains(AlarmScheduler.DAY_NAMES[6]));
            fragment.saturdayCheckBox.setChecked(selectedDays.contains(AlarmScheduler.DAY_NAMES[7]));
		}
	}

	/**
	 * Static, as the fragment manager requires; it reaches the activity's createTimeDialog and
	 * onBackPressed through getActivity().
	 */
	public static class ScheduledRestartFragment extends PreferenceFragmentCompat {

		/**
		 * Looked up after the enable listener is registered but before any change can fire it. It
		 * is enabled only for type 1 with restarts on.
		 */
		PreferenceCategory restartDaysCategory;
		PreferenceScreen preferenceScreen;
        CheckBoxPreference enableCheckBox;
		CheckBoxPreference sundayCheckBox;
		CheckBoxPreference mondayCheckBox;
		CheckBoxPreference tuesdayCheckBox;
		CheckBoxPreference wednesdayCheckBox;
		CheckBoxPreference thursdayCheckBox;
		CheckBoxPreference fridayCheckBox;
		CheckBoxPreference saturdayCheckBox;
		Preference changeTimePreference;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			addPreferencesFromResource(XmlResources.scheduledRestartPreferences);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			preferenceScreen = getPreferenceScreen();
			enableCheckBox = (CheckBoxPreference) preferenceScreen.findPreference("enableScheduledRestart");
			changeTimePreference =  preferenceScreen.findPreference("changeScheduledRestartTime");
			sundayCheckBox = (CheckBoxPreference) preferenceScreen.findPreference("sundayscheduledrestart");
			mondayCheckBox = (CheckBoxPreference) preferenceScreen.findPreference("mondayscheduledrestart");
			tuesdayCheckBox = (CheckBoxPreference) preferenceScreen.findPreference("tuesdayscheduledrestart");
			wednesdayCheckBox = (CheckBoxPreference) preferenceScreen.findPreference("wednesdayscheduledrestart");
			thursdayCheckBox = (CheckBoxPreference) preferenceScreen.findPreference("thursdayscheduledrestart");
			fridayCheckBox = (CheckBoxPreference) preferenceScreen.findPreference("fridayscheduledrestart");
			saturdayCheckBox = (CheckBoxPreference) preferenceScreen.findPreference("saturdayscheduledrestart");

			enableCheckBox.setChecked(ImportExportSettings.settingsManager.isScheduledRestartApp());

			enableCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled = Boolean.parseBoolean(newValue.toString());
					// The flag is saved first so both the category check and scheduleRestarts see
					// the new value.
					ImportExportSettings.settingsManager.setEnableScheduledRestartApp(isEnabled);
					if(ImportExportSettings.settingsManager.getScheduledRestartAppIntervalType() == 1 && ImportExportSettings.settingsManager.isScheduledRestartApp()) {
						restartDaysCategory.setEnabled(true);
					} else {
						restartDaysCategory.setEnabled(false);
					}
					scheduleRestarts(ImportExportSettings.settingsManager.context, ImportExportSettings.settingsManager);
					updateRestartSummary();
					return true;
				}
			});

			// The time dialog is built by the activity, so the click casts getActivity() to
			// ScheduledRestartSettings. This fragment therefore has to be hosted by that activity.
			changeTimePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					((ScheduledRestartSettings) getActivity()).createTimeDialog().show();
					return true;
				}
			});

			// Looked up after the enable listener is attached, which is still before any click can
			// call that listener.
			restartDaysCategory = (PreferenceCategory) preferenceScreen.findPreference("scheduleRestartDays");

			sundayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled = Boolean.parseBoolean(newValue.toString());
					// Day index 1 is Sunday through 7 for Saturday, the same indices that
					// DAY_NAMES and the weekly alarms use.
					onDayChanged(isEnabled, 1);
					return true;
				}
			});

			mondayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled = Boolean.parseBoolean(newValue.toString());
					onDayChanged(isEnabled, 2);
					return true;
				}
			});

			tuesdayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled = Boolean.parseBoolean(newValue.toString());
					onDayChanged(isEnabled, 3);
					return true;
				}
			});

			wednesdayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled = Boolean.parseBoolean(newValue.toString());
					onDayChanged(isEnabled, 4);
					return true;
				}
			});

			thursdayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled = Boolean.parseBoolean(newValue.toString());
					onDayChanged(isEnabled, 5);
					return true;
				}
			});

			fridayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled = Boolean.parseBoolean(newValue.toString());
					onDayChanged(isEnabled, 6);
					return true;
				}
			});

			saturdayCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isEnabled = Boolean.parseBoolean(newValue.toString());
					onDayChanged(isEnabled, 7);
					return true;
				}
			});

			// The summary is set once here. Later changes refresh it through the listeners, the
			// time dialog or the activity's focus handler.
			updateRestartSummary();

			SurePreference backPreference = new SurePreference(getContext(), getResources().getDrawable(DrawableIds.backPreferenceIcon));
			backPreference.setTitle(StringIds.backPreferenceTitle);
			backPreference.setSummary(StringIds.backPreferenceSummary);
			backPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					if (MainSearchActivity.instance != null) {
						MainSearchActivity.instance.closeActivity();
					}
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
		 * On enable, ",name" is appended when the stored text does not already contain the name;
		 * for example, "Monday" plus Friday becomes "Monday,Friday". Every alarm is then rebuilt.
		 * On disable, the name is removed from the split list and the rejoined string is stored.
		 */
		private void onDayChanged(boolean enable, int dayIndex) {
			if(enable) {
				if(!ImportExportSettings.settingsManager.getScheduledRestartAppDays().contains(AlarmScheduler.DAY_NAMES[dayIndex])) {
					ImportExportSettings.settingsManager.setScheduledRestartAppDays(
							ImportExportSettings.settingsManager.getScheduledRestartAppDays() + "," + AlarmScheduler.DAY_NAMES[dayIndex]);
				}
				scheduleRestarts(ImportExportSettings.settingsManager.context, ImportExportSettings.settingsManager);
			} else {
				List<String> daysList = AndroidUtils.splitString(ImportExportSettings.settingsManager.getScheduledRestartAppDays(), ",");
				daysList.remove(AlarmScheduler.DAY_NAMES[dayIndex]);
				ImportExportSettings.settingsManager.setScheduledRestartAppDays(AndroidUtils.joinWithComma(daysList));
				// Only this day's alarm is cancelled by its index, so the alarms for other days
				// stay as they were scheduled.
				AlarmScheduler.cancelAlarm(getContext(), ScheduledRestartReceiver.class, dayIndex);
			}

			updateRestartSummary();
		}

		/**
		 * Does nothing until onViewCreated has found the preference. When the feature is disabled,
		 * the fixed resource text is shown instead.
		 */
		private void updateRestartSummary() {
			if (changeTimePreference != null) {
				if (ImportExportSettings.settingsManager.isScheduledRestartApp()) {
					// Holds the interval type: 1 means weekday mode and anything else means fixed
					// interval.
					int intervalInMin = ImportExportSettings.settingsManager.getScheduledRestartAppIntervalType();
					// Each day is cut to its first three letters, so each entry needs at least
					// three characters. A start time of 800 with Monday,Friday gives "Restarts app
					// at 08:00 on", a newline, then "Mon Fri ". No days gives an empty summary.
					if(intervalInMin == 1) {
						String dayString = "";
						for (String day : AndroidUtils.splitString(ImportExportSettings.settingsManager.getScheduledRestartAppDays(), ",")) {
							dayString += day.substring(0, 3) + " ";
						}
						changeTimePreference.setSummary((AndroidUtils.isBlank(dayString)) ? "" :
								"Restarts app at " + (String.format("%02d", ImportExportSettings.settingsManager.getScheduledRestartAppStartTime()/100) + ":" +
										String.format("%02d", ImportExportSettings.settingsManager.getScheduledRestartAppStartTime()%100)) + " on \n" + dayString);
					} else {
						// An interval of 130 shows "Restarts app after every 01 Hrs 30 Mins", and
						// an interval of 0 gives an empty summary.
						changeTimePreference.setSummary((ImportExportSettings.settingsManager.getScheduledRestartAppTimeInterval()==0)? "" :
								"Restarts app after every "+
										String.format("%02d", ImportExportSettings.settingsManager.getScheduledRestartAppTimeInterval()/100) + " Hrs " +
										String.format("%02d", ImportExportSettings.settingsManager.getScheduledRestartAppTimeInterval()%100) + " Mins") ;
					}
				} else {
					changeTimePreference.setSummary(StringIds.scheduledRestartTimeSummary);
				}
			}
		}
	}
}
