/*
 * Builds the admin login security settings screen, where an activity hosts one preference fragment
 * that writes each option through SettingsStore and reads most current values back through
 * ImportExportSettings.settingsManager. Every toggle that changes which blocking options apply
 * ends in refreshPreferenceStates, which recomputes enabled flags and summaries in layered steps
 * where later steps override earlier ones. Checking timed blocking asks the activity for managed
 * dialog 100, and the activity reaches the fragment through a static weak reference to build it;
 * only that dialog's OK button stores the block time. Intent extras can lock the reboot and
 * admin-access options, and the daily report time is edited in a time picker and stored as hour
 * times 100 plus minute.
 */
package com.zallaren.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import app.util.AdminLoginReportTask;
import app.util.AndroidUtils;
import app.util.FileLogger;

import com.zallaren.common.tool.SettingsStore;

import java.lang.ref.WeakReference;

import res.DrawableIds;
import res.LayoutIds;
import res.StyleIds;
import res.ViewIds;
import res.StringIds;
import res.XmlResources;

public class AdminLoginSecurity extends PreferenceActivityWithToolbar {

	/**
	 * Preference fields are looked up by key in onViewCreated, so every method below assumes that
	 * lookup has already run.
	 */
	public static class LoginSecurityFragment extends SearchablePreferenceFragment {

		private CheckBoxPreference adminLoginSecurityPref;
		private CheckBoxPreference blockLoginForSomeTimePref;
		private CheckBoxPreference blockLoginUntilRebootPref;
		private CheckBoxPreference sendMailPref;
		private CheckBoxPreference blockLoginUntilMessagePref;
		private CheckBoxPreference blockAdminAccessPref;
		private EditTextPreference loginThresholdPref;
		private CheckBoxPreference dailyReportPref;
		private Preference setDailyReportTimePref;
		/**
		 * Set only from the SuppressSystemDialogs intent extra and false otherwise, in which case
		 * updateBlockPrefs changes nothing.
		 */
		private boolean suppressSystemDialogs;
		/**
		 * Set from the suppress_power_button extra; it only chooses which summary the reboot
		 * option shows once it is locked.
		 */
		private boolean suppressPowerButton;
		/**
		 * Cached in onViewCreated and also read by the activity in onResume for highlighting.
		 */
		private PreferenceScreen preferenceScreen;

		/**
		 * update the block "Until reboot" & "Until admin" preferences depending on
		 * "suppress dialog" parameters are passed
		 *
		 */
		private void updateBlockPrefs() {
			// This method only ever disables. When the condition fails, states are left as they
			// are, so re-enabling depends on refreshPreferenceStates. The admin-access option gets
			// the same summary in both branches; only the reboot summary follows
			// suppressPowerButton.
			if (suppressSystemDialogs && !SettingsStore.isIgnoreRebootDependency()) {
				blockLoginUntilRebootPref.setEnabled(false);
				blockAdminAccessPref.setEnabled(false);

				if (suppressPowerButton) {
					blockLoginUntilRebootPref.setSummary(StringIds.suppressedSettingsSummary);
					blockAdminAccessPref.setSummary(StringIds.suppressedSettingsSummary);
				} else {
					blockLoginUntilRebootPref.setSummary(StringIds.rebootUnavailableSummary);
					blockAdminAccessPref.setSummary(StringIds.suppressedSettingsSummary);
				}
			}
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Only inflates here; lookups and listeners wait for onViewCreated, when the
			// preferences exist.
			addPreferencesFromResource(XmlResources.adminLoginSecurityPrefs);
		}

		/**
		 * Handle the creation of Threshold time
		 * 
		 * @return the dialog presented with options of Minutes and Hours for user
		 *         input
		 */
		private final Dialog createThresholdDialog() {
			// A plain Dialog with a custom layout, so the OK and Cancel handlers below dismiss it
			// themselves.
			final Dialog dialog = new Dialog(getContext(), StyleIds.dialogTheme);
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			final View view = inflater.inflate(LayoutIds.thresholdTimeDialog, null);
			final EditText editText = (EditText) view.findViewById(ViewIds.timeValueInput);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// DigitsKeyListener keeps typed input to digits, so the text either parses as a
			// non-negative integer or fails by being too long.
			editText.setKeyListener(DigitsKeyListener.getInstance());
			// Selecting all on focus lets typing replace the prefilled value.
			editText.setSelectAllOnFocus(true);
			final RadioGroup unitSelector = (RadioGroup) view.findViewById(ViewIds.unitSelector);

			final View okButton = view.findViewById(ViewIds.okButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				public synchronized void onClick(View v) {
					// Stays 0 for blank input or no unit, which falls into the below-1 branch. For
					// example, 25 with Hours gives 1500 and is accepted, 26 with Hours gives 1560
					// and is refused, and 90 with Minutes gives 90.
					int totalMinutes = 0;
					final String inputString = ((EditText) view.findViewById(ViewIds.timeValueInput)).getText()
							.toString();
					if (!AndroidUtils.isBlank(inputString)) {
						try {
							final int radioButtonId = unitSelector.getCheckedRadioButtonId();

							if (radioButtonId == -1) {
								// No item selected
								FileLogger.logWarning("unitSelector : Nothing selected"); //$NON-NLS-1$
							} else if (radioButtonId == ViewIds.minutesOption) {
								// If minutes is chosen
								totalMinutes = (Integer.parseInt(inputString));
							} else if (radioButtonId == ViewIds.hoursOption) {
								// If hours is chosen
								totalMinutes = (Integer.parseInt(inputString)) * 60;
							}
						} catch (NumberFormatException e) {
							// An unparsable value is too long for an int, so it is treated as
							// above the range and the check below rejects it.
							totalMinutes = Integer.MAX_VALUE;
						}
					}
					// 1500 minutes is 25 hours. Only this branch writes the flag and the time; the
					// two branches after it only show a toast and leave storage untouched.
					if (totalMinutes > 0 && totalMinutes <= 1500) {
						SettingsStore.setBlockLoginForSpecifiedTime(true);
						SettingsStore.setLoginBlockTime(totalMinutes);
						blockLoginForSomeTimePref.setChecked(true);
						refreshPreferenceStates();
					} else if (totalMinutes > 1500) {
						Toast.makeText(getContext(), "Value cannot be greater than 1500",
								Toast.LENGTH_SHORT).show();
					} else if (totalMinutes < 1) {
						Toast.makeText(getContext(), "Value cannot be less than 1",
								Toast.LENGTH_SHORT).show();
					}
					// Runs for every outcome. After a refused value, the checkbox that the change
					// listener already let show as checked is set back to the stored flag, so it
					// reads unchecked unless timed blocking was on before.
					blockLoginForSomeTimePref.setChecked(SettingsStore.isBlockLoginForSpecifiedTime());
					refreshPreferenceStates();
					// Dismissed on any outcome, so after a refused value the user must check the
					// option again to reopen the dialog.
					dialog.dismiss();
				}
			});

			final View cancelButton = view.findViewById(ViewIds.cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public final synchronized void onClick(View v) {
					// Only the checkbox is cleared; the stored flag and block time in
					// SettingsStore stay as they were.
					refreshPreferenceStates();
					blockLoginForSomeTimePref.setChecked(false);
					dialog.dismiss();
				}
			});

			dialog.setContentView(view);
			return dialog;
		}

		/**
		 * Handle the user input to select the time for sending daily report and set the
		 * selected time in Settings Store
		 */
		private final void showTimePickerDialog() {
			// Captured before the picker can change anything, so onCancel can restore it.
			final int dailyReportTime = SettingsStore.getAdminLoginSecurityDailyReportTime();
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View timePickerDialogView = inflater.inflate(LayoutIds.timePickerDialog, null);
			AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
			final TimePicker timePicker = (TimePicker) timePickerDialogView.findViewById(ViewIds.timePicker);
			// Every spin is written straight to SettingsStore and shown in the summary, which is
			// why cancelling has to restore the saved value. Encoding is hour times 100 plus
			// minute: 9:05 becomes 905, shown by %04d as 0905.
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

				@Override
				public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
					SettingsStore.setAdminLoginSecurityDailyReportTime(hourOfDay * 100 + minute);
					setDailyReportTimePref.setSummary("Send daily report at  "
							+ String.format("%04d", SettingsStore.getAdminLoginSecurityDailyReportTime()) + " hours");
				}
			});
			// Decodes the stored value, for example 1405 into hour 14 and minute 5. These calls
			// may fire onTimeChanged after the listener is attached; once both are set, the stored
			// value matches the picker again.
			timePicker.setCurrentHour(dailyReportTime / 100);
			timePicker.setCurrentMinute(dailyReportTime % 100);
			adb.setPositiveButton("Set", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// clearFocus commits a value still being typed into the picker's fields before
					// it is read.
					timePicker.clearFocus();
					SettingsStore.setAdminLoginSecurityDailyReportTime(
							timePicker.getCurrentHour() * 100 + timePicker.getCurrentMinute());
					// Only the Set button reschedules the report; live changes from onTimeChanged
					// are stored but not scheduled.
					AdminLoginReportTask.scheduleDailyReport();
					setDailyReportTimePref.setSummary("Send daily report at  "
							+ String.format("%04d", SettingsStore.getAdminLoginSecurityDailyReportTime()) + " hours");
				}
			});
			adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// cancel() rather than dismiss(), so the cancel listener below runs and
					// restores the old time.
					dialog.cancel();
				}
			});
			// Cancel, Back or a touch outside all put the previous time back.
			adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					SettingsStore.setAdminLoginSecurityDailyReportTime(dailyReportTime);
					setDailyReportTimePref.setSummary("Send daily report at  "
							+ String.format("%04d", SettingsStore.getAdminLoginSecurityDailyReportTime()) + " hours");
				}
			});
			adb.setTitle("Select Time ");
			adb.setView(timePickerDialogView);
			adb.create().show();
		}

		/**
		 * Recomputes enabled state and summaries in order, with later steps overriding earlier
		 * ones. Base options are switched on unless admin access is blocked. Threshold and
		 * until-message need a reboot or timed block. Mail, message and report controls switch off
		 * when neither checked package is installed. Then the intent-driven lock applies, and the
		 * admin-access block is applied last so it wins over all.
		 */
		private void refreshPreferenceStates() {
			if (!ImportExportSettings.settingsManager.isBlockAdminAccessAfterLoading()) {
				sendMailPref.setEnabled(true);
				blockLoginUntilRebootPref.setEnabled(true);
				blockLoginUntilMessagePref.setEnabled(true);
				blockLoginForSomeTimePref.setEnabled(true);
				sendMailPref.setSummary(StringIds.sendMailSummary);
				blockLoginUntilRebootPref.setSummary(StringIds.blockUntilRebootSummary);
				blockLoginForSomeTimePref.setSummary(StringIds.blockForSomeTimeSummary);
				blockLoginUntilMessagePref.setSummary(StringIds.blockUntilMessageSummary);
			}

			if (ImportExportSettings.settingsManager.isBlockLoginTillReboot() || SettingsStore.isBlockLoginForSpecifiedTime()) {
				loginThresholdPref.setEnabled(true);
				blockLoginUntilMessagePref.setEnabled(true);
				loginThresholdPref.setSummary("Threshold value is " + SettingsStore.getLoginThreshold());
				blockLoginUntilMessagePref.setSummary(StringIds.blockUntilMessageSummary);
			} else {
				loginThresholdPref.setEnabled(false);
				blockLoginUntilMessagePref.setEnabled(false);
				loginThresholdPref.setSummary(StringIds.requiresBlockOptionSummary);
				blockLoginUntilMessagePref.setSummary(StringIds.requiresBlockOptionSummary);
				// The stored until-message flag is cleared as well as the control, so it does not
				// stay on with no block option behind it.
				SettingsStore.setBlockLoginTillMessage(false);
			}

			// When neither of the two checked packages is installed, the stored mail and
			// until-message flags are cleared along with the controls; the stored daily report
			// flag is not touched here.
			if ((!AndroidUtils.isPackageInstalled(getContext(), "com.lordalia")
					&& !AndroidUtils.isPackageInstalled(getContext(), "com.zallaren.nixsam"))) {
				sendMailPref.setEnabled(false);
				blockLoginUntilMessagePref.setEnabled(false);
				dailyReportPref.setEnabled(false);
				setDailyReportTimePref.setEnabled(false);
				sendMailPref.setSummary(StringIds.agentNotInstalledSummary);
				blockLoginUntilMessagePref.setSummary(StringIds.agentNotInstalledSummary);
				dailyReportPref.setSummary(StringIds.agentNotInstalledSummary);
				setDailyReportTimePref.setSummary(StringIds.agentNotInstalledSummary);
				SettingsStore.setSendMailOnFailedAttempt(false);
				SettingsStore.setBlockLoginTillMessage(false);
			}

			// Runs after the package step, so a lock from the intent extras replaces any enabling
			// done above.
			updateBlockPrefs();

			// Last step, so a blocked admin access disables these four options even if an earlier
			// step enabled them.
			if (ImportExportSettings.settingsManager.isBlockAdminAccessAfterLoading()) {
				blockLoginUntilRebootPref.setEnabled(false);
				blockLoginForSomeTimePref.setEnabled(false);
				blockLoginUntilMessagePref.setEnabled(false);
				loginThresholdPref.setEnabled(false);
				blockLoginUntilRebootPref.setSummary(StringIds.adminAccessBlockedSummary);
				blockLoginForSomeTimePref.setSummary(StringIds.adminAccessBlockedSummary);
				blockLoginUntilMessagePref.setSummary(StringIds.adminAccessBlockedSummary);
				loginThresholdPref.setSummary(StringIds.adminAccessBlockedSummary);
			}
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			preferenceScreen = getPreferenceScreen();
			adminLoginSecurityPref = (CheckBoxPreference) findPreference("adminLoginSecurity");
			blockLoginForSomeTimePref = (CheckBoxPreference) findPreference("blockLoginForSomeTime");
			blockLoginUntilRebootPref = (CheckBoxPreference) findPreference("blockLoginUntilReboot");
			sendMailPref = (CheckBoxPreference) findPreference("sendMail");
			blockLoginUntilMessagePref = (CheckBoxPreference) findPreference("blockLoginUntilMessage");
			loginThresholdPref = (EditTextPreference) preferenceScreen.findPreference("loginThreshold");
			blockAdminAccessPref = (CheckBoxPreference) findPreference("blockAdminAccess");
			dailyReportPref = (CheckBoxPreference) findPreference("dailyReport");
			setDailyReportTimePref = (Preference) findPreference("setDailyReportTime");

			// The enabled branch sets real summaries and then runs refreshPreferenceStates. The
			// disabled branch only swaps in the disabled summary and leaves enabled states as
			// inflated.
			if (ImportExportSettings.settingsManager.isAdminLoginSecurity()) {
				adminLoginSecurityPref.setChecked(true);
				blockLoginForSomeTimePref.setSummary(StringIds.blockForSomeTimeSummary);
				blockLoginUntilRebootPref.setSummary(StringIds.blockUntilRebootSummary);
				sendMailPref.setSummary(StringIds.sendMailSummary);
				blockLoginUntilMessagePref.setSummary(StringIds.blockUntilMessageSummary);
				blockAdminAccessPref.setSummary(StringIds.blockAdminAccessSummary);
				dailyReportPref.setSummary(StringIds.dailyReportSummary);
				setDailyReportTimePref.setSummary("Send daily report at  "
						+ String.format("%04d", SettingsStore.getAdminLoginSecurityDailyReportTime()) + " hours");
				refreshPreferenceStates();
			} else {
				blockLoginForSomeTimePref.setSummary(StringIds.loginSecurityDisabledSummary);
				blockLoginUntilRebootPref.setSummary(StringIds.loginSecurityDisabledSummary);
				sendMailPref.setSummary(StringIds.loginSecurityDisabledSummary);
				blockLoginUntilMessagePref.setSummary(StringIds.loginSecurityDisabledSummary);
				loginThresholdPref.setSummary(StringIds.loginSecurityDisabledSummary);
				blockAdminAccessPref.setSummary(StringIds.loginSecurityDisabledSummary);
				dailyReportPref.setSummary(StringIds.loginSecurityDisabledSummary);
				setDailyReportTimePref.setSummary(StringIds.loginSecurityDisabledSummary);
			}

			adminLoginSecurityPref.setChecked(ImportExportSettings.settingsManager.isAdminLoginSecurity());
			adminLoginSecurityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Writes through SettingsStore, then reads back through settingsManager to
					// pick the branch; the branches mirror the initial setup above.
					SettingsStore.setAdminLoginSecurity(Boolean.parseBoolean(newValue.toString()));

					if (ImportExportSettings.settingsManager.isAdminLoginSecurity()) {
						adminLoginSecurityPref.setChecked(true);
						blockLoginForSomeTimePref.setSummary(StringIds.blockForSomeTimeSummary);
						sendMailPref.setSummary(StringIds.sendMailSummary);
						blockLoginUntilMessagePref.setSummary(StringIds.blockUntilMessageSummary);
						blockAdminAccessPref.setSummary(StringIds.blockAdminAccessSummary);
						dailyReportPref.setSummary(StringIds.dailyReportSummary);
						setDailyReportTimePref.setSummary("Send daily report at  "
								+ String.format("%04d", SettingsStore.getAdminLoginSecurityDailyReportTime()) + " hours");
						refreshPreferenceStates();
					} else {

						blockLoginForSomeTimePref.setSummary(StringIds.loginSecurityDisabledSummary);
						blockLoginUntilRebootPref.setSummary(StringIds.loginSecurityDisabledSummary);
						sendMailPref.setSummary(StringIds.loginSecurityDisabledSummary);
						blockLoginUntilMessagePref.setSummary(StringIds.loginSecurityDisabledSummary);
						loginThresholdPref.setSummary(StringIds.loginSecurityDisabledSummary);
						blockAdminAccessPref.setSummary(StringIds.loginSecurityDisabledSummary);
						dailyReportPref.setSummary(StringIds.loginSecurityDisabledSummary);
						setDailyReportTimePref.setSummary(StringIds.loginSecurityDisabledSummary);
					}

					return true;
				}
			});

			blockLoginForSomeTimePref.setChecked(SettingsStore.isBlockLoginForSpecifiedTime());
			blockLoginForSomeTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final boolean b = Boolean.parseBoolean(newValue.toString());
					if (b) {
						// Checking stores nothing. It opens managed dialog 100 on the activity,
						// whose OK button stores the flag and the time. Returning true lets the
						// box show checked in the meantime, and the dialog resets it on a refused
						// value or on Cancel.
						getActivity().showDialog(100);
					} else {
						SettingsStore.setBlockLoginForSpecifiedTime(b);
						blockLoginUntilMessagePref.setEnabled(false);
						refreshPreferenceStates();
					}
					return true;
				}
			});

			blockLoginUntilRebootPref.setChecked(ImportExportSettings.settingsManager.isBlockLoginTillReboot());

			// Extras are read once and then removed from the activity's intent, so a view
			// recreated with that intent leaves both fields false. The power-button extra is read
			// only when SuppressSystemDialogs is present.
			Intent intent = getActivity().getIntent();
			if (null != intent) {
				if (intent.hasExtra("SuppressSystemDialogs")) {
					suppressSystemDialogs = intent.getBooleanExtra("SuppressSystemDialogs", false);
					suppressPowerButton = intent.getBooleanExtra("suppress_power_button", false);
					intent.removeExtra("SuppressSystemDialogs");
					intent.removeExtra("suppress_power_button");
					updateBlockPrefs();
				}
			}

			blockLoginUntilRebootPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					SettingsStore.setBlockLoginTillReboot(Boolean.parseBoolean(newValue.toString()));
					// Applies the same rule as the second step of refreshPreferenceStates, which
					// runs right after.
					if (SettingsStore.isBlockLoginForSpecifiedTime() || ImportExportSettings.settingsManager.isBlockLoginTillReboot()) {
						blockLoginUntilMessagePref.setEnabled(true);
					} else {
						SettingsStore.setBlockLoginTillMessage(false);
						blockLoginUntilMessagePref.setEnabled(false);
					}
					refreshPreferenceStates();
					return true;
				}
			});

			sendMailPref.setChecked(SettingsStore.isSendMailOnFailedAttempt());
			sendMailPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					SettingsStore.setSendMailOnFailedAttempt(Boolean.parseBoolean(newValue.toString()));
					return true;
				}
			});

			blockLoginUntilMessagePref.setChecked(ImportExportSettings.settingsManager.isBlockLoginTillMessage());
			blockLoginUntilMessagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					SettingsStore.setBlockLoginTillMessage(Boolean.parseBoolean(newValue.toString()));
					return true;
				}
			});

			loginThresholdPref.setText(Integer.toString(SettingsStore.getLoginThreshold()));
			loginThresholdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {

						// More than four characters is refused before parsing, so 10000 gets the
						// too-large message. Four-character values such as 1001 or 9999 pass here
						// and are caught by the 1001 bound below. Each refusal returns false so
						// the new text is not kept, and setText restores the stored value.
						if (newValue.toString().length() > 4) {
							Toast.makeText(getContext(),
									"Threshold value cannot be greater than 1000",
									Toast.LENGTH_LONG).show();
							loginThresholdPref.setText(Integer.toString(SettingsStore.getLoginThreshold()));
							return false;
						}
						int threshold = Integer.parseInt(newValue.toString());
						// Catches zero and negative values.
						if (threshold < 1) {
							Toast.makeText(getContext(),
									"Threshold value cannot be less than 1",
									Toast.LENGTH_LONG).show();
							loginThresholdPref.setText(Integer.toString(SettingsStore.getLoginThreshold()));
							return false;
						} else if (threshold < 1001) {
							SettingsStore.setLoginThreshold(threshold);
							loginThresholdPref.setSummary("Threshold value is " + threshold);
							return true;
						}
						Toast.makeText(getContext(),
								"Threshold value cannot be greater than 1000",
								Toast.LENGTH_LONG).show();
						loginThresholdPref.setText(Integer.toString(SettingsStore.getLoginThreshold()));
						return false;
					} catch (NumberFormatException e) {
					}
					// Reached only after a NumberFormatException: non-numeric text is refused with
					// no message, and the stored threshold stays.
					return false;
				}
			});

			blockAdminAccessPref.setChecked(ImportExportSettings.settingsManager.isBlockAdminAccessAfterLoading());
			blockAdminAccessPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					SettingsStore.setBlockAdminAccessAfterLoading(Boolean.parseBoolean(newValue.toString()));
					// Read back so the box matches what was stored; refreshPreferenceStates then
					// applies or lifts the block on the other options.
					blockAdminAccessPref.setChecked(ImportExportSettings.settingsManager.isBlockAdminAccessAfterLoading());
					refreshPreferenceStates();
					return true;
				}
			});

			dailyReportPref.setChecked(SettingsStore.isAdminLoginSecurityDailyReport());
			dailyReportPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean isDailyReportSelected = Boolean.parseBoolean(newValue.toString());
					dailyReportPref.setChecked(isDailyReportSelected);
					SettingsStore.setAdminLoginSecurityDailyReport(isDailyReportSelected);
					if (isDailyReportSelected) {
						// Enabling resets both daily counters to 0 before scheduling, so the
						// report period starts from zero. Disabling cancels the timer and leaves
						// the counters as they are.
						SettingsStore.setFailedLoginCountPerDay(0);
						SettingsStore.setSuccessfulLoginCountPerDay(0);
						AdminLoginReportTask.scheduleDailyReport();
					} else {
						AdminLoginReportTask.cancelTimer();
					}

					return true;
				}
			});

			setDailyReportTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {
					showTimePickerDialog();
					return false;
				}
			});

			PreferenceCategory backNavigationCategory = (PreferenceCategory) preferenceScreen.findPreference("back");
			Preference backNavigationPref = new SurePreference(getContext(), getResources().getDrawable(DrawableIds.backIcon));
			backNavigationPref.setTitle(StringIds.backTitle);
			backNavigationPref.setSummary(StringIds.backSummary);
			backNavigationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public final boolean onPreferenceClick(Preference cp) {
					getActivity().onBackPressed();
					return false;
				}
			});

			// The back entry is added only when the settings manager's class package name lacks
			// the checked substring; otherwise the back category stays empty.
			if (!ImportExportSettings.settingsManager.getClass().getPackage().getName()
					.contains("surelock")) { // we will hide the top panel if product is surelock
				backNavigationCategory.addPreference(backNavigationPref);
			}
		}
	}

	/**
	 * Static so the activity's onCreateDialog can reach the fragment it created, and weak so this
	 * field does not keep a destroyed fragment alive. It is replaced on each onCreate.
	 */
	private static WeakReference<LoginSecurityFragment> currentFragment;

	public static LoginSecurityFragment getCurrentFragment() {
		// Returns null when the reference was never set or isReferenceAlive reports it is not
		// alive.
		return AndroidUtils.isReferenceAlive(currentFragment) ? currentFragment.get() : null;
	}

	/**
	 * Override the back button on tool bar
	 * 
	 * @param view //Current View
	 */
	public final synchronized void OnBackButtonClick(View view) {
		onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.setupActivityWindow(this, ImportExportSettings.settingsManager.isServerSyncPending(),
				ImportExportSettings.settingsManager.isDriverSafetyActive(), true);
		LoginSecurityFragment fragment = new LoginSecurityFragment();
		// Set before the commit; the fragment's preference fields are filled later, in its
		// onViewCreated.
		currentFragment = new WeakReference<>(fragment);
		getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, fragment).commit();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// 100 is the id the fragment passes to showDialog. Making the dialog non-cancelable leaves
		// OK and Cancel as the only ways out, and both set the checkbox state.
		if (id == 100) { // Specify time for login
			final Dialog dialog = getCurrentFragment().createThresholdDialog();
			dialog.setCancelable(false);
			final RadioGroup unitSelector = (RadioGroup) dialog.findViewById(ViewIds.unitSelector);
			final EditText editText = (EditText) dialog.findViewById(ViewIds.timeValueInput);

			if ((unitSelector != null) && (editText != null)) {
				// A managed dialog is built once per id and then reused, so the current block time
				// is loaded on each show rather than at creation.
				dialog.setOnShowListener((new DialogInterface.OnShowListener() {
					public void onShow(DialogInterface dialog) {
						// Whole hours are shown in hours, anything else in minutes
						long timeInCurrentUnit = SettingsStore.getLoginBlockTime();
						// For example, 120 shows Hours with 2, while 90 shows Minutes with 90, and
						// 0 or 45 show Minutes unchanged.
						if (timeInCurrentUnit >= 60 && timeInCurrentUnit % 60 <= 0) {
							unitSelector.check(ViewIds.hoursOption);
							timeInCurrentUnit /= 60;
						} else {
							unitSelector.check(ViewIds.minutesOption);
						}
						editText.setText(String.valueOf(timeInCurrentUnit));
					}
				}));
			}
			return dialog;
		} else {
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Highlights the preference named in the activity's current intent once the fragment
		// exists.
		if (getCurrentFragment() != null)
			AndroidUtils.highlightPreference(getCurrentFragment(), getCurrentFragment().preferenceScreen, getIntent());
	}
}
