/*
 * Shows the screensaver preferences, saves each choice in a shared settings store and copies the
 * timeout into the system screen-off timeout. onCreate takes the store from ImportExportSettings,
 * or opens the package's launch activity and finishes when there is none, then hosts a fragment
 * that binds each preference to the store and keeps the summaries in step with the enabled flag.
 * Clicking the timeout preference calls showDialog(1000), which reaches onCreateDialog and the
 * timeout dialog; its done button checks the value, stores it and writes it to the system, then
 * refreshes the fragment's summary through the static weak fragment reference. Both the back
 * preference and the hardware back key are blocked while the screensaver is on, system wallpaper
 * is off and the path is blank.
 */
package com.zallaren.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.zallaren.common.tool.SettingsStore;

import java.lang.ref.WeakReference;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;
import res.XmlResources;

/**
 * This class manages Screen saver settings.
 */
public class ScreensaverSettings extends PreferenceActivityWithToolbar {

	/**
	 * Static so the nested static fragment and the anonymous listeners can reach it; it is set in
	 * onCreate, and every later use expects it to be non-null.
	 */
	private static SettingsStore settings;

	/**
	 * Held weakly so this static field does not keep a fragment alive; onCreate replaces it each
	 * time it runs.
	 */
	private static WeakReference<ScreensaverFragment> fragmentRef = null;

	/**
	 * Returns null before onCreate has made a fragment or after the fragment has been collected,
	 * so callers test the result first.
	 */
	public static ScreensaverFragment getFragment() {
		return (AndroidUtils.isReferenceAlive(fragmentRef) ? fragmentRef.get() : null);
	}

	/**
	 * Builds the dialog without showing it; onCreateDialog adds the show listener that fills in
	 * the number and unit from the stored timeout.
	 */
	private final Dialog createTimeoutDialog() {

		final Dialog dialog = new Dialog(this,StyleIds.timeoutDialog);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(LayoutIds.timeoutDialog , null);
		final TextView msg1 = (TextView) view.findViewById(ViewIds.dialogHeader);
		msg1.setText(StringIds.timeoutDialogHeader);
		
		final TextView msg2 = (TextView) view.findViewById(ViewIds.dialogMessage);
		msg2.setText(StringIds.timeoutDialogMessage);

		final EditText timeout = (EditText) view.findViewById(ViewIds.timeoutInput);
		// A numeric keyboard plus a digits-only key listener keep the text to unsigned whole
		// numbers, and a failed parse below still leaves zero.
		timeout.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
		timeout.setKeyListener(DigitsKeyListener.getInstance());
		timeout.setSelectAllOnFocus(true);

		final View done = view.findViewById(ViewIds.doneButton);
		done.setOnClickListener(new View.OnClickListener() {
			public synchronized void onClick(View v) {
				RadioGroup unitSelector = (RadioGroup)view.findViewById(ViewIds.unitSelector);

				final String timeoutStr = ((EditText) view
						.findViewById(ViewIds.timeoutInput))
						.getText().toString();

				int mTimeoutSeconds = 0; //timeout in milliseconds, initialized to zero
				if (!AndroidUtils.isBlank(timeoutStr)) {
					try{
						// Each unit scales to milliseconds: "5" with minutes gives 300000 and with
						// seconds gives 5000. With no unit checked the value stays zero and is
						// rejected below.
						int id = unitSelector.getCheckedRadioButtonId();
						if(id == -1){
							FileLogger.logWarning("unitSelector : Nothing selected");
						}
						else if(id == ViewIds.unitSeconds ){
							mTimeoutSeconds = 1000 * Integer.parseInt(timeoutStr);
						}
						else if(id == ViewIds.unitMinutes ){
							mTimeoutSeconds = 60000 * Integer.parseInt(timeoutStr);
						}
					}
					catch(NumberFormatException ex){
						mTimeoutSeconds = 0; //maybe not needed still to be on safer side set it to zero
					}
				}

				// Time is too less?
				if (mTimeoutSeconds <= 9 * 1000) {
					// Any value up to 9000 ms ends here, including blank text, a failed parse or
					// no unit, and the dialog stays open; 10 seconds (10000) is the smallest value
					// accepted.
					Toast.makeText(
							getApplicationContext(),
							StringIds.timeoutTooShort,
							Toast.LENGTH_SHORT).show();
				} else {
					// The toast calls the getIdleTimeout() value the idle timeout; the screensaver
					// timeout is capped by it only when isIdleTimeoutEnabled() is true.
					if (settings.isIdleTimeoutEnabled()) {
						// Screensaver timeout cannot exceed the idle timeout
						if (mTimeoutSeconds > settings.getIdleTimeout()) {
							// With an idle timeout of 300000, an entry of 6 minutes (360000) lands
							// here; return skips the store, the system write and the dismiss, so
							// the dialog stays open.
							Toast.makeText(
									ScreensaverSettings.this,
									"Screensaver timeout cannot be more than idle timeout ("
										+ getFragment().formatTimeout(settings.getIdleTimeout())
											+ ")",
											Toast.LENGTH_LONG).show();
							return;
						} else {
						settings.setScreenTimeout(mTimeoutSeconds);
						}
					} else {
						settings.setScreenTimeout(mTimeoutSeconds);
					}
					// The value read back from the store is written, not the local one;
					// Settings.System writes need the app to hold the write-settings permission.
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_OFF_TIMEOUT, settings
									.getScreensaverTimeout());
					if (getFragment() != null) {
						// Puts the formatted value into the $TIMEOUT$ placeholder, so 90000 ms
						// shows as 1 minute and 30 seconds in the resource words.
						getFragment().timeoutPref
								.setSummary(getString(
										StringIds.timeoutSummary)
										.replace(
												"$TIMEOUT$",
												getFragment().formatTimeout(settings.getScreensaverTimeout())));
					}
					// Only an accepted value closes the dialog.
					dialog.dismiss();
				}
			}
		});

		final View cancel = view.findViewById(ViewIds.cancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			// Closes without touching the store or the system setting.
			public final synchronized void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * The store must be set before the fragment is created, because onViewCreated reads it at
	 * once. When it is missing, any failure while launching the package's launch activity is
	 * swallowed, and the activity finishes either way.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = ImportExportSettings.settingsManager;
		if (settings == null) {
			try {
				FileLogger.logInfo("Pref was null so going back to package launch><");
				String packageName = getApplicationContext().getPackageName();
				startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
			} catch (Exception e) {}
			finish();
			return;
		}

		AndroidUtils.setupActivityWindow(this,
				settings.isServerSyncPending(), settings.isDriverSafetyActive(), true);


		// set the current preference
		ScreensaverFragment fragment = new ScreensaverFragment();
		// Replaced on each onCreate, so after the activity is recreated getFragment points at the
		// newest fragment.
		fragmentRef = new WeakReference<ScreensaverFragment>(fragment);
		getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, fragment).commit();
	}
	
	
	/**
	 * Fields are filled in onViewCreated, after onCreatePreferences has inflated the XML. The
	 * enable listener uses preferences that are looked up later in the same method, which works
	 * because listeners only run after the method returns.
	 */
	public static class ScreensaverFragment extends SearchablePreferenceFragment {

		private CheckBoxPreference screensaverEnabledPref = null;
		private CheckBoxPreference useSystemWallpaperPref = null;
		private Preference screenSaverImagePref = null;
		private Preference timeoutPref = null;
		private CheckBoxPreference loadPageInBackgroundPref = null;
		private PreferenceScreen preferenceScreen;

		/**
		 * Reads the "Product" extra from the hosting activity's intent and falls back to "Unknown"
		 * when the intent or the extra is missing.
		 */
		private String getProductName(){
			Intent intent = getActivity().getIntent();
			if (intent != null){
				String productKey = intent.getStringExtra("Product");
				if (productKey != null){
					return productKey;
				}
			}

			return "Unknown";
		}

		/**
		 * Under a minute it shows whole seconds only, so 45500 gives 45 seconds. Whole minutes
		 * show no seconds part, so 120000 gives 2 minutes. Other values add the leftover seconds,
		 * so 90000 gives 1 minute and 30 seconds.
		 */
		private String formatTimeout(final int timeout) {
			final int sec = timeout / 1000;

			if (timeout < 60000) {
				return sec + " " + getString(StringIds.seconds);
			}

			final int min = timeout / 60000;
			String mint = min + " " + getString(StringIds.minutes);
			if (timeout % 60000 != 0) {
				mint += " and " + (sec % 60) + " " + getString(StringIds.seconds);
			}
			return mint;
		}

		private void sendScreensaverBroadcast(){
			Intent intent = new Intent("com.zallaren.surefox.SCREENSAVERRECEIVER");
			getActivity().sendBroadcast(intent);
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			preferenceScreen = getPreferenceScreen();
			getResources();

			// Enable/Disable Screensaving
			screensaverEnabledPref = (CheckBoxPreference) preferenceScreen.findPreference("cbEnableScreensaver");

			// As device owner the checkbox is greyed out and its summary says the setting is
			// disabled.
			if (settings.isDeviceOwner()) {
				screensaverEnabledPref.setEnabled(false);
				screensaverEnabledPref.setSummary(StringIds.settingDisabled);
			}
			
			timeoutPref = preferenceScreen.findPreference("timeout");
			
			screensaverEnabledPref.setChecked(settings.isScreensaverEnabled());

			screensaverEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The new value of a CheckBoxPreference is a Boolean, so toString and
					// parseBoolean give the new checked state.
					final boolean active = Boolean.parseBoolean(newValue.toString());
					settings.setScreensaverEnabled(active);

					// An exact match of the product extra only sends the broadcast and leaves the
					// system timeout alone; any other product writes the timeout, but only when
					// enabling.
					if (getProductName().equals("SureFox")){
						sendScreensaverBroadcast();
					} else {
						if (active) {
							// Enabling clamps the stored timeout down to the getIdleTimeout() value
							// before it is written to the system.
							if (settings.isIdleTimeoutEnabled() && (settings.getScreensaverTimeout() > settings.getIdleTimeout())) {
								// With a stored 600000 and an idle timeout of 300000, the stored
								// value drops to 300000 before the system write.
								settings.setScreenTimeout(settings.getIdleTimeout());
							}

							Settings.System.putInt(getContext().getContentResolver(),
									Settings.System.SCREEN_OFF_TIMEOUT, settings.getScreensaverTimeout());
						}
					}

					// Summaries follow the stored flag, not the local value, and returning true
					// lets the checkbox show its new state.
					if (settings.isScreensaverEnabled()) {
						useSystemWallpaperPref.setSummary(StringIds.useSystemWallpaperSummary);

						timeoutPref.setSummary(getString(StringIds.timeoutSummary)
								.replace("$TIMEOUT$", formatTimeout(settings.getScreensaverTimeout())));

						if (useSystemWallpaperPref.isChecked()) {
							screenSaverImagePref.setSummary(StringIds.systemWallpaperInUse);
						} else {
							screenSaverImagePref.setSummary(settings.getScreensaverPath());
						}

						loadPageInBackgroundPref.setSummary(StringIds.loadPageInBackgroundSummary);
					} else {
						timeoutPref.setSummary(StringIds.screensaverDisabledSummary);
						useSystemWallpaperPref.setSummary(StringIds.screensaverDisabledSummary);
						screenSaverImagePref.setSummary(StringIds.screensaverDisabledSummary);
						loadPageInBackgroundPref.setSummary(StringIds.screensaverDisabledSummary);
					}
					return true;
				}
			});

			// use wallpaper?
			useSystemWallpaperPref = (CheckBoxPreference) preferenceScreen.findPreference("cbUseSystemWallpaper");

			// Set/Select screen saver image
			screenSaverImagePref = preferenceScreen.findPreference("selectScreenSaverImage");


			useSystemWallpaperPref.setChecked(settings.isUseSystemWallpaper());

			useSystemWallpaperPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final boolean active = Boolean.parseBoolean(newValue.toString());
					settings.setUseSystemWallpaper(active);

					if (active) {
						screenSaverImagePref.setEnabled(false);
						screenSaverImagePref.setSummary(StringIds.systemWallpaperInUse);
					} else {
						screenSaverImagePref.setEnabled(true);
						screenSaverImagePref.setSummary(settings.getScreensaverPath());
					}

					return true;
				}
			});
			

			// Sets the same start state that the wallpaper listener would set, so the image
			// preference matches the stored flag when the screen opens.
			if (settings.isUseSystemWallpaper()){
				screenSaverImagePref.setEnabled(false);
				screenSaverImagePref.setSummary(StringIds.systemWallpaperInUse);
			} else {
				screenSaverImagePref.setEnabled(true);
				screenSaverImagePref.setSummary(settings.getScreensaverPath());
			}

			screenSaverImagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The browse dialog starts with the current path, and its OK handler reads the
					// text from the android.R.id.edit field.
					AlertDialog dialog = AndroidUtils.buildBrowseDialog(getContext(), settings.getScreensaverPath(),
							settings.isServerSyncPending(), settings.isDriverSafetyActive(), false, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String path = ((EditText)((Dialog) dialog).findViewById(android.R.id.edit)).getText().toString();
							// A blank path is accepted and clears the image. Other paths must be
							// an http URL, a valid image or a video file; a rejected path keeps
							// the old path and summary and shows a toast.
							if (AndroidUtils.isBlank(path)||AndroidUtils.isHttpUrl(path)||AndroidUtils.isValidImage(path) || AndroidUtils.isVideoFile(path)) {
								screenSaverImagePref.setSummary(path);
								settings.setScreensaverPath(path);
							}
	                        else {
	                        	screenSaverImagePref.setSummary(settings.getScreensaverPath());
	                            Toast.makeText(getContext(), StringIds.invalidScreensaverPath, Toast.LENGTH_SHORT).show();
	                        }
						}
					}, true);
					
					dialog.setTitle(StringIds.selectScreensaverImage);
					dialog.show();
					// Returning false leaves the preference's default click handling to run as
					// well.
					return false;
				}
			});
			
			if (settings.isScreensaverEnabled()) {
				useSystemWallpaperPref.setSummary(StringIds.useSystemWallpaperSummary);

				timeoutPref.setSummary(getString(StringIds.timeoutSummary).replace("$TIMEOUT$", formatTimeout(settings.getScreensaverTimeout())));

				if (!useSystemWallpaperPref.isChecked()) {
					screenSaverImagePref.setSummary(settings.getScreensaverPath());
				} else {
					screenSaverImagePref.setSummary(StringIds.systemWallpaperInUse);
				}
				
				
			} else {
				timeoutPref.setSummary(StringIds.screensaverDisabledSummary);
				useSystemWallpaperPref.setSummary(StringIds.screensaverDisabledSummary);
				screenSaverImagePref.setSummary(StringIds.screensaverDisabledSummary);
			}
			
			timeoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Activity.showDialog builds the dialog through onCreateDialog only once and
					// reuses it later, and the show listener refills the fields each time it
					// appears.
					getActivity().showDialog(1000);

					return false;
				}
			});

            PreferenceCategory screenSaverPrefCat = (PreferenceCategory) preferenceScreen
            .findPreference("screensaver");

            loadPageInBackgroundPref = (CheckBoxPreference) preferenceScreen.findPreference("load_page_in_background");

            // The background-load option is added only when the product extra matches, ignoring
            // case, or when the store's class package name contains that product name.
            if (getProductName().equalsIgnoreCase("surefox") ||
                    ImportExportSettings.settingsManager.getClass().getPackage().getName().contains("surefox") ) {
                screenSaverPrefCat.addPreference(loadPageInBackgroundPref);
                loadPageInBackgroundPref.setKey("cbEnableScreensaver");
                loadPageInBackgroundPref.setTitle(StringIds.loadPageInBackground);
                String title = settings.isScreensaverEnabled() ? getString(StringIds.loadPageInBackgroundSummary) : getString(StringIds.screensaverDisabledSummary);
                loadPageInBackgroundPref.setSummary(title);
                loadPageInBackgroundPref.setChecked(settings.isLoadPageInBackground());
                loadPageInBackgroundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        final boolean active = Boolean.parseBoolean(newValue.toString());
                        settings.setLoadPageInBackground(active);
                        return true;
                    }
                });
            }

			// back
			PreferenceCategory backPrefCat = (PreferenceCategory) preferenceScreen
			.findPreference("back");
			// The back preference uses the same blank-path check as onBackPressed before it
			// navigates.
			Preference backPref = new SurePreference(getContext(), getResources().getDrawable(DrawableIds.backIcon));
			backPref.setTitle(StringIds.back);
			backPref.setSummary(StringIds.backSummary);
			backPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					if(settings.isScreensaverEnabled()&& !settings.isUseSystemWallpaper() && AndroidUtils.isBlank(settings.getScreensaverPath()) ){
						Toast.makeText(getContext(), "Please select a type of screensaver", Toast.LENGTH_LONG).show();
					}else{
						// A live search activity is closed before the back press goes through.
						MainSearchActivity searchActivity = MainSearchActivity.instance;
						if(searchActivity!=null) {
							searchActivity.closeActivity();
						}
						getActivity().onBackPressed();
					}
					return false;
				}
			});
			// The back preference is skipped when the store's class package name contains the
			// given name.
			if(!ImportExportSettings.settingsManager.getClass().getPackage().getName().contains("surelock"))
				backPrefCat.addPreference(backPref);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			addPreferencesFromResource(XmlResources.screensaverSettings);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than the timeout dialog's 1000 goes to the default handling.
		if (id != 1000)
			return super.onCreateDialog(id);

		final Dialog dialog = createTimeoutDialog();
		// Not cancelable, so only the cancel button or an accepted value can close it.
		dialog.setCancelable(false);

		final RadioGroup unitSelector = (RadioGroup) dialog.findViewById(ViewIds.unitSelector);
		final EditText timeout = (EditText) dialog.findViewById(ViewIds.timeoutInput);

		// These lookups work because createTimeoutDialog has already set the dialog's content
		// view.
		if (unitSelector != null && timeout != null) {
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					int time = settings.getScreensaverTimeout();
					// 90000 and 30000 show as seconds (90, 30); 120000 shows as 2 minutes. Whole
					// minutes are shown in minutes only from 60000 up.
					if ((time % 60000) != 0 || time < 60000) {
						unitSelector.check(ViewIds.unitSeconds);
						timeout.setText(String.valueOf(time / 1000));
					} else {
						unitSelector.check(ViewIds.unitMinutes);
						timeout.setText(String.valueOf(time / 60000));
					}
				}
			});
		}
		return dialog;
	}

	@Override
	public void onBackPressed(){
		// Same rule as the back preference: leaving is blocked until a wallpaper, a path or
		// disabling the screensaver gives it something to show.
		if(settings.isScreensaverEnabled() && !settings.isUseSystemWallpaper() && AndroidUtils.isBlank(settings.getScreensaverPath()) ){
			Toast.makeText(this, "Please select a type of screensaver", Toast.LENGTH_SHORT).show();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ScreensaverFragment fragment = getFragment();
		if (fragment != null) {
			// Runs on each resume and, below, on each new intent, passing that intent with the
			// fragment's screen to AndroidUtils.highlightPreference.
			AndroidUtils.highlightPreference(fragment, fragment.preferenceScreen, getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ScreensaverFragment fragment = getFragment();
		if (fragment != null) {
			AndroidUtils.highlightPreference(fragment, fragment.preferenceScreen, intent);
		}
	}
}
