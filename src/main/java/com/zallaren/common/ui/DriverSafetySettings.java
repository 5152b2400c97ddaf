/*
 * Builds the driver safety settings screen: a preference fragment bound to
 * ImportExportSettings.settingsManager, plus the hosting activity's managed dialogs for speed
 * thresholds and invalid input. During onViewCreated the fragment stores itself in a static weak
 * reference. The activity's dialogs and lifecycle callbacks reach it through getFragment to
 * refresh summaries after edits, and do nothing when it is gone. Preference listeners write each
 * change straight to the settings manager and open dialogs by id through showDialog.
 * onCreateDialog maps id 2 to the interval alert, ids 3 to 5 to threshold editors, and everything
 * else to the threshold alert.
 */
package com.zallaren.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.zallaren.common.tool.SettingsStore.DistanceUnit;

import java.lang.ref.WeakReference;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;
import res.XmlResources;

/**
 * Declared abstract, so a subclass is the activity that is actually launched; it opens full
 * screen.
 */
public abstract class DriverSafetySettings extends PreferenceActivityWithToolbar
{

	/**
	 * Held statically and weakly so that static getFragment and the activity's dialog handlers can
	 * reach the live fragment without keeping a destroyed one in memory; each new fragment view
	 * replaces it.
	 */
	private static WeakReference<DriverSafetyPreferenceFragment> fragmentRef;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Any exception from the base setup or the fullscreen flag is logged rather than thrown,
		// so the activity still opens.
		try
		{
			super.onCreate(savedInstanceState);
			getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		catch(Exception ex)
		{
			FileLogger.logError(ex);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// The intent delivered here is passed on directly, because getIntent still returns the
		// launching intent after onNewIntent.
		if(getFragment() != null)
			AndroidUtils.highlightPreference(getFragment(), getFragment().screen, intent);
	}
	
	/**
	 * Summaries are rebuilt from stored settings each time the screen returns, so the display
	 * matches storage; e.g. enabled with an email threshold of 60 gives the prefix string, a
	 * space, 60, a space, the unit text and /hr.
	 */
	protected void onResume()
	{
		super.onResume();
		DriverSafetyPreferenceFragment fragment = getFragment();
		if(fragment != null)
		{
			AndroidUtils.highlightPreference(fragment, fragment.screen, getIntent());
			try {

				// When driver safety is off, both threshold entries are disabled and show the
				// disabled summary instead of a value.
				if(ImportExportSettings.settingsManager.isEnableDriveSafety()) {
					fragment.thresholdPref.setSummary(getString(StringIds.thresholdSummaryPrefix) + " " + ImportExportSettings.settingsManager.getDriverSafetyThreshold() + " " +
							ImportExportSettings.settingsManager.getDriverSafetyThresholdUnitForEmail().toString() + "/hr");
					fragment.thresholdPref.setEnabled(true);

					fragment.profileThresholdPref.setSummary(getString(StringIds.thresholdSummaryPrefix) + " " + ImportExportSettings.settingsManager.getDriverSafetyThresholdForProfile() + " " +
							ImportExportSettings.settingsManager.getDriverSafetyThresholdUnitForProfile().toString() + "/hr");

					fragment.profileThresholdPref.setEnabled(true);
				}
				else
				{
					fragment.thresholdPref.setEnabled(false);
					fragment.thresholdPref.setSummary(StringIds.driverSafetyDisabledSummary);
					fragment.profileThresholdPref.setSummary(StringIds.driverSafetyDisabledSummary);
					fragment.profileThresholdPref.setEnabled(false);

				}

			} catch (Exception e) {
			    FileLogger.logError(e);
			}
		}
	}
	
	public static boolean settingsChanged;
	public static void setMode(final int mode)
	{}
	
	/**
	 * Returns null when no fragment was registered or AndroidUtils.isReferenceAlive rejects the
	 * reference, so every caller checks before use.
	 */
	public static DriverSafetyPreferenceFragment getFragment() {
		return AndroidUtils.isReferenceAlive(fragmentRef) ? fragmentRef.get() : null;
	}
	
	/**
	 * Holds the preference widgets; the fields below are looked up by key in onViewCreated, after
	 * onCreatePreferences has inflated the screen, so they are not set before the view exists.
	 */
	public static class DriverSafetyPreferenceFragment extends SearchablePreferenceFragment
	{
		private PreferenceScreen screen;
		
		private CheckBoxPreference emailAlertPref;
		private CheckBoxPreference overlayPref;
		private Preference thresholdPref;
		private Preference profileThresholdPref;
		private Preference overlayThresholdPref;
		private EditTextPreference locationIntervalPref;
		private CheckBoxPreference driverSafetyPref;
		private CheckBoxPreference profilePref;
		private EditTextPreference emailPref;
		
		private boolean isValidEmail(String email) {
	        String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(EMAIL_REGEX);
	        java.util.regex.Matcher matcher = pattern.matcher(email);
	        return matcher.matches();
	    }
		
		        
		@Override
		@SuppressWarnings("deprecation")
		public void onViewCreated(View view, Bundle savedInstanceState) {
		    super.onViewCreated(view, savedInstanceState);
			// getPreferenceScreen only has content because onCreatePreferences ran first and
			// loaded the XML.
			screen = getPreferenceScreen();
			fragmentRef = new WeakReference<DriverSafetyPreferenceFragment>(this);
			driverSafetyPref = (CheckBoxPreference)screen.findPreference("enableDriverSafety");
			// Checkbox states are seeded from the settings manager rather than from the
			// framework's saved values.
			driverSafetyPref.setChecked(ImportExportSettings.settingsManager.isEnableDriveSafety());
			
			emailAlertPref = (CheckBoxPreference)screen.findPreference("enableEmailAlert");
			thresholdPref = screen.findPreference("driverSafetyThreshold");

            emailPref = (EditTextPreference)screen.findPreference("Email_for_driverSafetyMode");
			emailAlertPref.setChecked(ImportExportSettings.settingsManager.isEnableEmailAlertForDriverSafety());
            profilePref = (CheckBoxPreference)screen
					.findPreference("enableDriversafetyProfile");
			profileThresholdPref = screen.findPreference("driverSafetyThresholdForProfile");
            locationIntervalPref =  (EditTextPreference)screen.findPreference("driverSafetyLocationUpdateInterval");

			overlayPref = (CheckBoxPreference)screen.findPreference("enableDriversafetyOverlay");
			overlayPref.setChecked(ImportExportSettings.settingsManager.isEnableDriverSafetyOverlay());
			overlayThresholdPref = screen.findPreference("driverSafetyThresholdForOverlay");

			driverSafetyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// newValue is the state the checkbox is switching to; parsing its text yields
					// true or false.
					boolean bval = Boolean.parseBoolean(newValue.toString());
					if (bval) {
						// Turning driver safety on sets a profile threshold of 10 only when none
						// has been stored, so an existing value is kept.
						if(!ImportExportSettings.settingsManager.hasSetting("DriverSafetyThresholdForProfile"))
							ImportExportSettings.settingsManager.setDriverSafetyThresholdForProfile(10);
					}
					ImportExportSettings.settingsManager.setEnableDriveSafety(bval);
					thresholdPref.setEnabled(bval);
					profileThresholdPref.setEnabled(bval);
					emailAlertPref.setEnabled(bval);
					// The email field needs both the master switch and the email alert option to
					// be on.
					emailPref.setEnabled(bval && ImportExportSettings.settingsManager.isEnableEmailAlertForDriverSafety());

					settingsChanged = false;
					if (bval) {
						setMode(1);
						// Enabling shows a long toast asking for GPS, then fills both threshold
						// summaries from stored values.
						Toast.makeText(getContext().getApplicationContext(), "Enable GPS/Location", Toast.LENGTH_LONG).show();
						thresholdPref.setSummary(getString(StringIds.thresholdSummaryPrefix) + " " + ImportExportSettings.settingsManager.getDriverSafetyThreshold() + " " +
								ImportExportSettings.settingsManager.getDriverSafetyThresholdUnitForEmail().toString() + "/hr");
						profileThresholdPref.setSummary(getString(StringIds.thresholdSummaryPrefix) + " " + ImportExportSettings.settingsManager.getDriverSafetyThresholdForProfile() + " " +
								ImportExportSettings.settingsManager.getDriverSafetyThresholdUnitForProfile().toString() + "/hr");

					} else {
						setMode(2);
						thresholdPref.setSummary(StringIds.driverSafetyDisabledSummary);
						profileThresholdPref.setSummary(StringIds.driverSafetyDisabledSummary);
					}
					// Returning true lets the checkbox keep its new state.
					return true;
				}
			});
            // The profile checkbox may be absent from the XML, so its setup runs only when the
            // lookup found it.
            if (profilePref != null) {
				updateImportPreference();
				profilePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						boolean bVal = Boolean.parseBoolean(newValue.toString());
						// Checking the box only opens the file dialog; updateImportPreference
						// later sets the box from whether a path was stored, while unchecking
						// clears the path at once.
						if (bVal)
							showImportDialog();
						else {
							ImportExportSettings.settingsManager.setDriverSafetyProfileSettings("");
							updateImportPreference();
						}
						return true;
					}
				});
			}
			thresholdPref.setEnabled(ImportExportSettings.settingsManager.isEnableDriveSafety());
			emailAlertPref.setEnabled(ImportExportSettings.settingsManager.isEnableDriveSafety());
			// Id 3 makes onCreateDialog build the email threshold dialog; returning false leaves
			// the click to the framework's default handling.
			thresholdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					getActivity().showDialog(3);
					return false;
				}
			});
			profileThresholdPref.setEnabled(ImportExportSettings.settingsManager.isEnableDriveSafety());
			// Id 4 opens the dialog that edits the profile threshold and its unit.
			profileThresholdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					getActivity().showDialog(4);
					return false;
				}
			});

            if(null!= locationIntervalPref){
                // The text box and summary both show the stored interval, in seconds.
                locationIntervalPref.setText(String.valueOf(ImportExportSettings.settingsManager.getLocationUpdateInterval()));
                locationIntervalPref.setSummary(getString(StringIds.locationIntervalPrefix) + " " +
                        ImportExportSettings.settingsManager.getLocationUpdateInterval() + " seconds");

                locationIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						try
						{
							// Values outside 5 to 90 are refused: e.g. 3 puts the stored interval
							// back in the box and shows dialog 2, the invalid interval alert; text
							// that is not a whole number reaches the catch and shows the same
							// alert.
							int interval = Integer.parseInt(newValue.toString());
                            if(interval < 5   || interval > 90)
                            {
								locationIntervalPref.setText(""+ImportExportSettings.settingsManager.getLocationUpdateInterval());
                                getActivity().showDialog(2);
                            }
                            else
                            {

                                if(interval!=ImportExportSettings.settingsManager.getLocationUpdateInterval())
                                	settingsChanged = false;

                                ImportExportSettings.settingsManager.setDriverSafetyLocationUpdateInterval(interval);
                            }
						} catch(NumberFormatException ex) {
                            getActivity().showDialog(2);
							FileLogger.logError(ex);
						}
						// Summary and text are rebuilt from storage after every branch, so a
						// refused entry leaves the stored interval on screen.
						locationIntervalPref.setSummary(getString(StringIds.locationIntervalPrefix) + " " +
								ImportExportSettings.settingsManager.getLocationUpdateInterval() + " seconds");

						locationIntervalPref.setText(String.valueOf(ImportExportSettings.settingsManager.getLocationUpdateInterval()));

						// Returning false stops the framework from saving newValue itself; the
						// only write is the validated one above.
						return false;
					}
				});
			}
			emailAlertPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// This listener enables the email field from the email alert state alone,
					// without checking the master switch.
					boolean bval = Boolean.parseBoolean(newValue.toString());
					ImportExportSettings.settingsManager.setEnableEmailAlertForDriverSafety(bval);
					emailPref.setEnabled(bval);
					settingsChanged = false;
					return true;
				}
			});

            // The initial state follows the same rule as the master switch listener: both options
            // must be on.
            emailPref.setEnabled(ImportExportSettings.settingsManager.isEnableEmailAlertForDriverSafety() &&  ImportExportSettings.settingsManager.isEnableDriveSafety());

			updateEmailSummary();
            emailPref.setText(ImportExportSettings.settingsManager.getDriverSafetyEmail());
            emailPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // An invalid address shows an alert whose button only dismisses it; a valid
                    // one is stored and the summary refreshed. Either way the box is then reset to
                    // the stored address and false is returned, so the framework never saves the
                    // raw entry.
                    String validEmail = newValue.toString();
                    try {
                        if (!isValidEmail(validEmail)) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(StringIds.invalidEmailTitle)
                                    .setMessage(StringIds.invalidEmailMessage)
                                    .setNegativeButton(StringIds.dismissButton,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialogInterface, int i) {
                                                }
                                            }).show();
                        } else {
                            ImportExportSettings.settingsManager.setDriverSafetyEmail(validEmail);
                            updateEmailSummary();
                        }
                    } catch (Exception e) {
                        FileLogger.logError(e);
                    }
                    ImportExportSettings.settingsManager.setDriverSafetyEmail(ImportExportSettings.settingsManager.getDriverSafetyEmail());
                    emailPref.setText(ImportExportSettings.settingsManager.getDriverSafetyEmail());
                    return false;
                }
            });

			// The overlay option is usable only while no import profile path is stored;
			// updateImportPreference keeps it in step afterwards.
			overlayPref.setEnabled(AndroidUtils.isNullOrEmpty(ImportExportSettings.settingsManager.getDriverSafetyProfileSettings()));

			overlayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					boolean bval = Boolean.parseBoolean(newValue.toString());
					ImportExportSettings.settingsManager.setEnableDriverSafetyOverlay(bval);
					return true;
				}
			});

			// The overlay summary uses the same prefix, value, unit and /hr format as the other
			// threshold entries.
			overlayThresholdPref.setSummary(getString(StringIds.thresholdSummaryPrefix) + " " + ImportExportSettings.settingsManager.getDriverSafetyThresholdForOverlay() + " " +
					ImportExportSettings.settingsManager.getDriverSafetyThresholdUnitForOverlay().toString() + "/hr");

			// Id 5 opens the dialog that edits the overlay threshold and its unit.
			overlayThresholdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					getActivity().showDialog(5);
					return false;
				}
			});

			SurePreference advancedPref = new SurePreference(getContext().getApplicationContext(), getResources().getDrawable(DrawableIds.advancedSettingsIcon));
			advancedPref.setTitle(StringIds.advancedSettingsTitle);
			advancedPref.setSummary(StringIds.advancedSettingsSummary);
			// A click closes the search activity if one is open, then leaves this screen through
			// the back action.
			advancedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					if (MainSearchActivity.instance != null)
						MainSearchActivity.instance.closeActivity();
					getActivity().onBackPressed();
					return false;
				}

			});

			// The advanced settings entry is added only outside the surelock package
			if(!ImportExportSettings.settingsManager.getClass().getPackage().getName().contains("surelock"))
				screen.addPreference(advancedPref);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// onViewCreated looks up preferences by key in this XML, so the keys there must match
			// those lookups.
			addPreferencesFromResource(XmlResources.driverSafetyPreferences);
		}

        @SuppressWarnings("deprecation")
		private void updateEmailSummary()
        {
        	// An empty or missing address shows a prompt as the summary; otherwise the summary is
        	// the email label and the stored address.
        	if(AndroidUtils.isNullOrEmpty(ImportExportSettings.settingsManager.getDriverSafetyEmail()))
        	{
        		emailPref.setSummary("Enter email id to get an alert if driver exceeds the threshold value");
        	}
        	else
        	{
                emailPref.setSummary(getString(StringIds.emailLabel) + ": " + ImportExportSettings.settingsManager.getDriverSafetyEmail());
        	}

        }

        @SuppressWarnings("deprecation")
		private void updateImportPreference() {
            // Sets the profile checkbox from the stored path. An empty path unchecks it and
            // enables the overlay option; any path checks it, shows the path and disables the
            // overlay. The interval text and summary are also refreshed from storage.
            if (profilePref != null) {
                String profilePath = ImportExportSettings.settingsManager.getDriverSafetyProfileSettings();
                if (AndroidUtils.isNullOrEmpty(profilePath)) {
                    profilePref.setChecked(false);
                    profilePref.setSummary("Enter path to import new settings  if driver exceeds the threshold value");
                    overlayPref.setEnabled(true);
                    overlayPref.setSummary(StringIds.overlayAvailableSummary);
                } else {
                    profilePref.setChecked(true);
                    profilePref.setSummary("settings will be imported from the path:" + profilePath);
                    overlayPref.setEnabled(false);
                    overlayPref.setSummary(StringIds.overlayUnavailableSummary);
                }
				locationIntervalPref.setText(String.valueOf(ImportExportSettings.settingsManager.getLocationUpdateInterval()));
                locationIntervalPref.setSummary(getString(StringIds.locationIntervalPrefix) + " " +
						ImportExportSettings.settingsManager.getLocationUpdateInterval() + " seconds");
            }
        }


		private void showImportDialog()
	    {
	    	// The browse dialog starts with the current profile path plus the sync pending and
	    	// active flags; its OK handler reads the entered path from the android.R.id.edit
	    	// field.
	    	final AlertDialog dlg = AndroidUtils.createBrowseDialog(getContext(), ImportExportSettings.settingsManager.getDriverSafetyProfileSettings(), ImportExportSettings.settingsManager.isServerSyncPending(), ImportExportSettings.settingsManager.isDriverSafetyActive(), false, new DialogInterface.OnClickListener()
			{
				@Override
				public synchronized void onClick(DialogInterface dialog, int whichButton)
				{
					EditText et = (EditText)((Dialog)dialog).findViewById(android.R.id.edit);
					String path = et.getText().toString();
					// A blank path stores nothing, so the closing call to updateImportPreference
					// returns the box to match whatever path was already stored.
					if(!AndroidUtils.isBlank(path))
					{
						ImportExportSettings.settingsManager.setDriverSafetyProfileSettings(path);

						// Force driver safety on in the chosen settings file
                        String settingsXml = AndroidUtils.readFileText(path, false);
                        // The file is rewritten only when this exact disabled element is found; a
                        // file that already says true, or lacks the element, is left as it is.
                        String key = "<EnableDriveSafety>false</EnableDriveSafety>";
						String newKey = "<EnableDriveSafety>true</EnableDriveSafety>";
						if(settingsXml.indexOf(key) != -1)
						{
							settingsXml = settingsXml.replace(key,newKey);
							AndroidUtils.writeFile(path, settingsXml);
						}
					}
					updateImportPreference();
				}
			});
			// Dismissal by any route also updates the checkbox, so cancelling after checking it
			// leaves it unchecked unless a path was already stored.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					updateImportPreference();
				}
			});
			dlg.setTitle(StringIds.importDialogTitle);
			ImportExportSettings.attachStorageStateListener(dlg, getContext());
			dlg.show();
		}
	}

	/**
	 * Builds the dialog for id 3 from the shared threshold layout, filled with the stored email
	 * threshold and with the cursor at its end.
	 */
	private Dialog createSpeedDialog() {
		final Dialog dialog = new Dialog(this, StyleIds.dialogTheme);
		View content = LayoutInflater.from(this).inflate(
				LayoutIds.thresholdDialog, null);

		TextView tv = (TextView) content
				.findViewById(ViewIds.thresholdTitle);
		tv.setText(getString(StringIds.emailThresholdTitle));

		final EditText speedValue = (EditText) content.findViewById(ViewIds.thresholdValue);
		Button okBtn = (Button) content.findViewById(ViewIds.okButton);
		Button cancelBtn = (Button) content.findViewById(ViewIds.cancelButton);
		final RadioGroup unitGroup = (RadioGroup) content
				.findViewById(ViewIds.unitGroup);

		speedValue.setText(String.valueOf(ImportExportSettings.settingsManager.getDriverSafetyThreshold()));
		speedValue.setSelection(speedValue.getText().length());

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DistanceUnit unit;
				// Any selection other than the Km button, including none, is read as Miles.
				if (unitGroup.getCheckedRadioButtonId() == ViewIds.unitKm)
					unit = DistanceUnit.Km;
				else
					unit = DistanceUnit.Miles;

				// The unit is saved before the number is checked, so a new unit is kept even when
				// the value is refused.
				ImportExportSettings.settingsManager.setDriverSafetyThresholdUnitForEmail(unit);

				try {
					// The accepted range is 10 to 1000: e.g. 1200 shows dialog 1, which the
					// default case of onCreateDialog turns into the invalid threshold alert, and
					// the stored value stays; text that is not a whole number shows the same
					// alert.
					int value = Integer.parseInt(speedValue.getText()
							.toString());
					 if(value < 10 || value > 1000)
                        showDialog(1);
                     else
					 {
						 if(value!=ImportExportSettings.settingsManager.getDriverSafetyThreshold())
						 	settingsChanged = false;

						 ImportExportSettings.settingsManager.setDriverSafetyThreshold(value);
					 }

				} catch (NumberFormatException ex) {
					showDialog(1);
					FileLogger.logError(ex);
				}
				ImportExportSettings.settingsManager.setDriverSafetyThreshold(ImportExportSettings.settingsManager.getDriverSafetyThreshold());
				// The summary is updated only while the fragment is still alive.
				if (getFragment() != null){
					DriverSafetyPreferenceFragment driverSafetyPreferenceFragment  = getFragment();
					driverSafetyPreferenceFragment.thresholdPref
							.setSummary(getString(StringIds.thresholdSummaryPrefix) + " " +
									ImportExportSettings.settingsManager.getDriverSafetyThreshold() + " " +
									ImportExportSettings.settingsManager.getDriverSafetyThresholdUnitForEmail().toString() + "/hr");
				}
				// The field is reset to the stored value because the managed dialog is reused on
				// the next showDialog(3), and a refused entry must not linger there.
				speedValue.setText(String.valueOf(ImportExportSettings.settingsManager.getDriverSafetyThreshold()));
				speedValue.setSelection(speedValue.getText().length());
				dialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// dismiss the dialog here
				dialog.dismiss();
			}
		});

		dialog.setContentView(content);
		return dialog;
	}

	/**
	 * Builds the dialog for id 5: it shows the overlay threshold, saves the overlay unit and
	 * value, and updates the overlay summary.
	 */
	private Dialog createProfileSpeedDialog() {
		final Dialog dialog = new Dialog(this, StyleIds.dialogTheme);
		View content = LayoutInflater.from(this).inflate(
				LayoutIds.thresholdDialog, null);

		TextView tv = (TextView) content
				.findViewById(ViewIds.thresholdTitle);
		tv.setText(getString(StringIds.overlayThresholdTitle));

		final EditText speedValue = (EditText) content.findViewById(ViewIds.thresholdValue);
		Button okBtn = (Button) content.findViewById(ViewIds.okButton);
		Button cancelBtn = (Button) content.findViewById(ViewIds.cancelButton);
		final RadioGroup unitGroup = (RadioGroup) content
				.findViewById(ViewIds.unitGroup);

		speedValue.setText(String.valueOf(ImportExportSettings.settingsManager.getDriverSafetyThresholdForOverlay()));
		speedValue.setSelection(speedValue.getText().length());

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DistanceUnit unit;
				if (unitGroup.getCheckedRadioButtonId() == ViewIds.unitKm)
					unit = DistanceUnit.Km;
				else
					unit = DistanceUnit.Miles;

				ImportExportSettings.settingsManager.setDriverSafetyThresholdUnitForOverlay(unit);

				try {
					int value = Integer.parseInt(speedValue.getText()
							.toString());
					// Uses the same 10 to 1000 range as the other threshold dialogs; out-of-range
					// or non-numeric input shows dialog 1 and keeps the stored value.
					if(value < 10 || value > 1000)
                        showDialog(1);
                    else
						ImportExportSettings.settingsManager.setDriverSafetyThresholdForOverlay(value);

                } catch (NumberFormatException ex) {
					showDialog(1);
					FileLogger.logError(ex);
				}
				ImportExportSettings.settingsManager.setDriverSafetyThresholdForOverlay(ImportExportSettings.settingsManager.getDriverSafetyThresholdForOverlay());
				if (getFragment() != null) {
					DriverSafetyPreferenceFragment driverSafetyPreferenceFragment = getFragment();
					driverSafetyPreferenceFragment.overlayThresholdPref
							.setSummary(getString(StringIds.thresholdSummaryPrefix) + " " +
									ImportExportSettings.settingsManager.getDriverSafetyThresholdForOverlay() + " " +
                                    ImportExportSettings.settingsManager.getDriverSafetyThresholdUnitForOverlay().toString()+ "/hr");

				}

				// The field is reset to storage for the same reuse reason as in the email dialog.
				speedValue.setText(String.valueOf(ImportExportSettings.settingsManager.getDriverSafetyThresholdForOverlay()));
				speedValue.setSelection(speedValue.getText().length());
				dialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// dismiss the dialog here
				dialog.dismiss();
			}
		});

		dialog.setContentView(content);
		return dialog;
	}

	/**
	 * Builds the dialog for id 4: it shows the profile threshold, saves the profile unit and
	 * value, and updates the profile threshold summary.
	 */
	private Dialog createOverlaySpeedDialog() {
		final Dialog dialog = new Dialog(this, StyleIds.dialogTheme);
		View content = LayoutInflater.from(this).inflate(
				LayoutIds.thresholdDialog, null);

		TextView tv = (TextView) content
				.findViewById(ViewIds.thresholdTitle);
		tv.setText(getString(StringIds.profileThresholdTitle));

		final EditText speedValue = (EditText) content.findViewById(ViewIds.thresholdValue);
		Button okBtn = (Button) content.findViewById(ViewIds.okButton);
		Button cancelBtn = (Button) content.findViewById(ViewIds.cancelButton);
		final RadioGroup unitGroup = (RadioGroup) content
				.findViewById(ViewIds.unitGroup);

		speedValue.setText(String.valueOf(ImportExportSettings.settingsManager.getDriverSafetyThresholdForProfile()));
		speedValue.setSelection(speedValue.getText().length());

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DistanceUnit unit;
				if (unitGroup.getCheckedRadioButtonId() == ViewIds.unitKm)
					unit = DistanceUnit.Km;
				else
					unit = DistanceUnit.Miles;

				ImportExportSettings.settingsManager.setDriverSafetyThresholdUnitForProfile(unit);

				try {
					int value = Integer.parseInt(speedValue.getText()
							.toString());
					// Uses the same 10 to 1000 range; a refused value leaves the stored profile
					// threshold as it was.
					if(value < 10 || value > 1000)
                        showDialog(1);
                    else
					{
						if(value!=ImportExportSettings.settingsManager.getDriverSafetyThresholdForProfile())
							settingsChanged = false;

						ImportExportSettings.settingsManager.setDriverSafetyThresholdForProfile(value);
					}
                } catch (NumberFormatException ex) {
					showDialog(1);
					FileLogger.logError(ex);
				} 
				ImportExportSettings.settingsManager.setDriverSafetyThresholdForProfile(ImportExportSettings.settingsManager.getDriverSafetyThresholdForProfile());
				if (getFragment() != null)
					getFragment().profileThresholdPref
                            .setSummary(getString(StringIds.thresholdSummaryPrefix) + " " +
                                    ImportExportSettings.settingsManager.getDriverSafetyThresholdForProfile() + " " +
                                    ImportExportSettings.settingsManager.getDriverSafetyThresholdUnitForProfile().toString() + "/hr");

				speedValue.setText(String.valueOf(ImportExportSettings.settingsManager.getDriverSafetyThresholdForProfile()));
				speedValue.setSelection(speedValue.getText().length());
				dialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// dismiss the dialog here
				dialog.dismiss();
			}
		});

		dialog.setContentView(content);
		return dialog;
	}

	/**
	 * Handles only request code 2 with RESULT_OK: the path of the returned Uri becomes the profile
	 * settings path, and the fragment, if alive, updates its checkbox. A null data intent returns
	 * early.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data==null)
			return;
		switch (requestCode)
		{
			case 2:
				if(resultCode == RESULT_OK)
				{
					ImportExportSettings.settingsManager.setDriverSafetyProfileSettings(data.getData().getPath());
					if (getFragment() != null)
						getFragment().updateImportPreference();
				}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id)
		{
			case 2:
				return new AlertDialog.Builder(this)
						.setNegativeButton(StringIds.dismissButton, null)
						.setMessage(StringIds.invalidIntervalMessage)
						.setTitle(StringIds.invalidValueTitle).create();
			case 3:
				Dialog d = createSpeedDialog();
				// The radio group can be found through the dialog because createSpeedDialog has
				// already set its content view.
				final RadioGroup unitGroup = (RadioGroup)d.findViewById(ViewIds.unitGroup);
				d.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// A unit whose text matches Km, ignoring case, checks the Km button; any
						// other unit checks Miles.
						if(ImportExportSettings.settingsManager.getDriverSafetyThresholdUnitForEmail().toString().equalsIgnoreCase("Km")) {
							unitGroup.check(ViewIds.unitKm);
						}
						else {
							unitGroup.check(ViewIds.unitMiles);
						}
					}
				});
				return d;
			case 4:
				Dialog d1 = createOverlaySpeedDialog();
				final RadioGroup unitGroup1 = (RadioGroup)d1.findViewById(ViewIds.unitGroup);
				d1.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						if(ImportExportSettings.settingsManager.getDriverSafetyThresholdUnitForProfile().toString().equalsIgnoreCase("Km")) {
							unitGroup1.check(ViewIds.unitKm);
						}
						else {
							unitGroup1.check(ViewIds.unitMiles);
						}
					}
				});
				return d1;
			case 5:
				Dialog d2 = createProfileSpeedDialog();
				final RadioGroup unitGroup2 = (RadioGroup)d2.findViewById(ViewIds.unitGroup);
				d2.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						if(ImportExportSettings.settingsManager.getDriverSafetyThresholdUnitForOverlay().toString().equalsIgnoreCase("Km")) {
							unitGroup2.check(ViewIds.unitKm);
						}
						else {
							unitGroup2.check(ViewIds.unitMiles);
						}
					}
				});
				return d2;
			// Id 1, raised by the threshold dialogs, and any other id not listed produce the
			// invalid threshold alert.
			default:
                return new AlertDialog.Builder(this)
                        .setNegativeButton(StringIds.dismissButton, null)
                        .setMessage(StringIds.invalidThresholdMessage)
                        .setTitle(StringIds.invalidValueTitle).create();
		}
	}
}
