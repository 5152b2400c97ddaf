/*
 * Builds an enterprise settings screen from a preference XML and wires click handlers onto its
 * entries. The enroll entry is disabled when the app already holds profile-owner or device-owner
 * rights. The Play Services entry alternates between opening the store page and asking Play
 * Services to repair itself, and its summary is refreshed from the availability code on each
 * resume. On devices with NFC, a programmatic dialog stores Wi-Fi SSID, password and security in
 * NixSettings. NFC enrollment runs through a confirm dialog and that Wi-Fi dialog when no SSID is
 * saved, and otherwise calls enrollDevice(true) directly.
 */
package com.lordalia.afw;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.afw.AfwPolicy;
import app.util.AndroidUtils;
import app.util.FileLogger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lordalia.NixSettings;
import com.lordalia.R;

public class AfwSettingsPreferenceActivity extends PreferenceActivity{
	/**
	 * Static, so the count is shared by every instance of this screen and keeps going across
	 * activity recreation within the same process.
	 */
	private static int clickCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Each findPreference below depends on a key in this XML; a missing key yields null,
			// and the resulting exception lands in the outer catch, leaving any later handlers
			// unwired.
			addPreferencesFromResource(R.xml.afw_settings);
			Preference enrollDevice = findPreference("afwEnrollDevice");
			enrollDevice.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					enrollDevice(false);
					// Returning false marks the click as unhandled, so any intent attached to the
					// preference in XML still fires.
					return false;
				}
			});
			// Profile owner is tested first, so its summary wins if both checks would pass.
			if(AfwPolicy.isProfileOwner(this.getApplicationContext())) {
				enrollDevice.setEnabled(false);
				enrollDevice.setSummary("You are already profile owner");
			}else if(AfwPolicy.isDeviceOwner(this.getApplicationContext())) {
				enrollDevice.setEnabled(false);
				enrollDevice.setSummary("You are already device owner");
			}
			findPreference("checkGoogleApiAvailability").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// The increment comes before the parity test: the first click makes 1 (odd)
					// and asks Play Services to fix itself, and the second makes 2 (even) and
					// opens the store page.
					clickCount++;
					try {
						// Alternate between opening the Play Store page and asking Play Services to fix itself
						if(clickCount%2==0) {
							// A market: URI needs an installed store app; if nothing handles it,
							// startActivity throws and the web URL is opened instead.
							try {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.google.android.gms")));
							} catch (Exception e) {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
							}
						}else {
							GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
							// This call needs an Activity, hence the outer instance rather than
							// the application context.
							apiAvailability.makeGooglePlayServicesAvailable(AfwSettingsPreferenceActivity.this);
						}
					} catch (Exception e) {
						FileLogger.logError(e);
					}
					
					return false;
				}
			});
			
			final Preference afwWifiConfigSettings = (Preference) findPreference("afwWifiConfigSettings");
			final Preference enrollNFCDevice = (Preference) findPreference("afwEnrollNFCDevice");
			// Without the NFC feature the Wi-Fi entry gets no listener at all, and NFC enrollment
			// is disabled with an explanatory summary.
			if(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
				afwWifiConfigSettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						AfwSettingsPreferenceActivity.this.showWifiConfigDialog(false);
						return false;
					}
				});
				
				enrollNFCDevice.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// A null default makes an unset SSID count as empty; that case goes
						// through the confirm dialog and the Wi-Fi dialog, which calls
						// enrollDevice(true) after saving.
						if(AndroidUtils.isNullOrEmpty(NixSettings.getStringSetting("WifiSSID", null))){
							AfwSettingsPreferenceActivity.this.showEnrollConfirmDialog(true);
						}else{
							AfwSettingsPreferenceActivity.this.enrollDevice(true);
						}
						return false;
					}
				});
			}else{
				enrollNFCDevice.setEnabled(false);
				enrollNFCDevice.setSummary("NFC requires to enroll other device");
			}
		} catch (Exception e) {
			FileLogger.logError(e);
		}
	}

	private void enrollDevice(final boolean enrollyViaNFC) {
		// Intentionally does nothing.
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Runs on every resume, so the summary reflects the state after the user returns from
			// the store or the repair prompt.
			Preference preference = findPreference("checkGoogleApiAvailability");
			if(preference != null) {
				int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
				// Any result not matched below keeps this raw form, showing the numeric code.
				String summary = "Error Code: "+result;
				switch (result) {
				case ConnectionResult.SERVICE_DISABLED:
					summary = "The installed version of Google Play services has been disabled on this device";
					break;
					
				case ConnectionResult.SERVICE_INVALID:
					summary = "The version of the Google Play services installed on this device is not authentic";
					break;
					
				case ConnectionResult.SERVICE_MISSING:
					summary = "Google Play services is missing on this device";
					break;
					
				case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
					summary = "The installed version of Google Play services is out of date";
					break;
					
				case ConnectionResult.SUCCESS:
					summary = "Play Services is up to date";
					break;
					
				case ConnectionResult.SERVICE_UPDATING:
					summary = "Google Play service is currently being updated on this device";
					break;
				default:
					break;
				}
				preference.setSummary(summary);
			}
		} catch (Exception e) {
			FileLogger.logError(e);
		}
	}

	
	/**
	 * Builds the dialog in code, prefilled from NixSettings; OK validates, saves all three values,
	 * then either enrolls via NFC or shows a toast, depending on the flag.
	 */
	private void showWifiConfigDialog(final boolean enrollyViaNFC) {
		LinearLayout layout = new LinearLayout(this);
		// Converts 10 dp to pixels for the screen density; at density 2.0 this is 20 px.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		layout.setPadding(padding, padding, padding, padding);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv = new TextView(this);
		tv.setText("Wi-Fi SSID:");
		tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		layout.addView(tv);
		
		final EditText ssid = new EditText(this);
		// The null default skips prefill when nothing is stored.
		if(!AndroidUtils.isNullOrEmpty(NixSettings.getStringSetting("WifiSSID", null))){
			ssid.setText(NixSettings.getStringSetting("WifiSSID", ""));
		}
		layout.addView(ssid);
		
		tv = new TextView(this);
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		tv.setPadding(0, padding, 0, 0);
		tv.setText("Wi-Fi Password:");
		layout.addView(tv);
		
		final EditText password = new EditText(this);
		if(!AndroidUtils.isNullOrEmpty(NixSettings.getStringSetting("WifiPassword", null))){
			password.setText(NixSettings.getStringSetting("WifiPassword", ""));
		}
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		layout.addView(password);
		
		tv = new TextView(this);
		tv.setPadding(0, padding, 0, 0);
		tv.setText("Wi-Fi Security:");
		layout.addView(tv);
		
		// Order matters: position 0, "Open", is treated below as needing no password and is saved
		// as an empty security value.
		final String[] entries = {"Open", "WEP", "WPA"}; 
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_spinner_dropdown_item, entries);
		final Spinner securityType = new Spinner(this);
		securityType.setAdapter(adapter);
		securityType.setSelection(0);
		// Matches the saved value case-insensitively; with no match, including the empty value
		// saved for Open, the selection stays at 0.
		for(String str:entries){
			if(str != null && str.equalsIgnoreCase(NixSettings.getStringSetting("WifiSecurity", ""))){
				int pos = adapter.getPosition(str);
				securityType.setSelection(pos);
			}
		}
		layout.addView(securityType);
		
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setView(layout);
		// Back and outside touches cannot dismiss the dialog; only OK or Cancel close it.
		bldr.setCancelable(false);
		bldr.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				String toastText = "Saved!"; 
				// AlertDialog buttons close the dialog after the listener runs, so these early
				// returns close it without saving anything.
				if(ssid.getText().toString().trim().length() == 0){
					toastText = "Wi-Fi SSID should not be empty";
                	Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
                	return;
				}else if(password.getText().toString().trim().length() == 0 && securityType.getSelectedItemPosition()!=0){
					toastText = "Wi-Fi password should not be empty";
                	Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
                	return;
				}
				
				NixSettings.putStringSetting("WifiSSID", ssid.getText().toString().trim());
				NixSettings.putStringSetting("WifiPassword", password.getText().toString().trim());
				// Open is stored as "", and otherwise "WEP" or "WPA"; SSID and password are stored
				// trimmed.
				NixSettings.putStringSetting("WifiSecurity", (securityType.getSelectedItemPosition()!=0)? (String) securityType.getSelectedItem() : "");
				if(enrollyViaNFC){
					enrollDevice(true);
				}else{
                	Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
				}
			}
		});
		bldr.setNegativeButton(R.string.cancel, null);
		bldr.show();
	}
	
	/**
	 * Asks before opening the Wi-Fi dialog and passes the NFC flag through; Cancel only closes.
	 */
	private void showEnrollConfirmDialog(final boolean enrollyViaNFC) {
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setMessage("Please configure your Wi-Fi settings to enroll other device. Do you want to configure it now?");
		
		bldr.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				showWifiConfigDialog(enrollyViaNFC);
			}
		});
		bldr.setNegativeButton(R.string.cancel, null);
		bldr.show();
	}
	
}
