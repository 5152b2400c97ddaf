/*
 * Lets the user pick how the device is named: typed by hand, the IMEI, the hardware ID with
 * separators stripped, or a system generated placeholder. The name and that choice are saved to
 * NixSettings. onCreate and onResume build two parallel option lists, filtered by whether the IMEI
 * and a device ID are available. The spinner listener calls the matching set* method, which fills
 * and locks or unlocks the name field and records selectedMode. setDeviceName checks the field,
 * stores the mode as a DeviceIdType code, stores the name unless the system generated choice was
 * made, marks setup stage 3 and closes. The static renaming and systemGeneratedName flags carry
 * state between these methods, and onStart closes the screen once setup reached stage 3 unless
 * renaming.
 */
package com.lordalia.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.afw.AfwPolicy;
import app.perm.PermissionChecker;
import app.util.AndroidUtils;

import com.zallaren.exceptionhandler.ExceptionHandlerApplication;
import com.lordalia.NixSettings;
import com.lordalia.DeviceIdType;
import com.lordalia.DeviceUtils;
import com.lordalia.MainFrm;
import com.lordalia.NixService;
import com.lordalia.R;

import fonts.FontApplier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapters.NameAdapter;

import wear.util.WearLog;

public class ConfigureDeviceName extends Activity {
	private EditText deviceNameField;
	/**
	 * Set true only by setSystemGeneratedName and false by the other three setters; while true,
	 * setDeviceName leaves the stored name unchanged.
	 */
	public static boolean systemGeneratedName = false;
	private TelephonyManager telephonyManager;
	/**
	 * Read from the THROUGHSETTINGS extra. When true, the dark layout is used and the rename
	 * option lists, which lack the system generated choice, are shown.
	 */
	private boolean fromSettings = false;
	/**
	 * Read from the RENAME extra in onCreate. Decides whether the stored name is shown, whether
	 * onStart closes the screen, and whether NixService is notified after saving.
	 */
	public static boolean renaming = false;
	/**
	 * setDeviceName turns this into the matching DeviceIdType code.
	 */
	private int selectedMode = 0; // 0 for Set Manually, 1 for Use IMEI, 2 for
									// Use MAC, 3 for System Generated

    List<String> deviceNameOptions;
    List<String> displayOptions;

    /**
     * && binds tighter than ||, so this is (Android Q or later and not device owner) or an IMEI of
     * "Unknown". For example, a device owner on Q with a readable IMEI gives false, and any device
     * reporting "Unknown" gives true.
     */
    private boolean isImeiUnavailable() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !AfwPolicy.isDeviceOwner(ExceptionHandlerApplication.getAppContext())
                || DeviceUtils.getPrimaryImei().equalsIgnoreCase("Unknown");
    }

    /**
     * Entries are removed by exact text, so the strings in R.array.deviceNames must match these
     * literals; List.remove on an absent string changes nothing.
     */
    public List<String> buildDeviceNameOptions() {
        deviceNameOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.deviceNames)));
        if (isImeiUnavailable()) {
            deviceNameOptions.remove("Use IMEI number");
        }
        if (!NixService.hasDeviceId()) {
            deviceNameOptions.remove("Use MAC address");
        }
        return deviceNameOptions;
    }

    /**
     * Same filtering as buildDeviceNameOptions, with the system generated choice also dropped for
     * renaming.
     */
    public List<String> buildRenameOptions() {
        deviceNameOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.deviceNames)));
        if (isImeiUnavailable()) {
            deviceNameOptions.remove("Use IMEI number");
        }
        if (!NixService.hasDeviceId()) {
            deviceNameOptions.remove("Use MAC address");
        }
        deviceNameOptions.remove("Use system generated name");

        return deviceNameOptions;
    }

    /**
     * Labels from R.array.displayTexts are filtered under the same conditions as
     * buildDeviceNameOptions, so both lists lose their IMEI and MAC entries together.
     */
    public List<String> buildDisplayOptions() {
        displayOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.displayTexts)));
        if (isImeiUnavailable()) {
            displayOptions.remove("IMEI");
        }
        if (!NixService.hasDeviceId()) {
            displayOptions.remove("MAC");
        }
        return displayOptions;
    }
    /**
     * Mirrors buildRenameOptions by also dropping the "System" label.
     */
    public List<String> buildRenameDisplayOptions() {
        displayOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.displayTexts)));
        if (isImeiUnavailable()) {
            displayOptions.remove("IMEI");
        }
        if (!NixService.hasDeviceId()) {
            displayOptions.remove("MAC");
        }
        displayOptions.remove("System");
        return displayOptions;
    }
    /**
     * A new adapter is built and position 0 selected on each call, so the spinner returns to its
     * first option whenever this runs.
     */
    public void populateSpinner(List<String> deviceNameOptions, List<String> displayOptions) {

        NameAdapter nameAdapter = new NameAdapter(this,displayOptions,deviceNameOptions);
        final Spinner nameSpinner = (Spinner) findViewById(R.id.nameSpinner);
        nameSpinner.setLayoutMode(0);
        nameSpinner.setAdapter(nameAdapter);
        nameSpinner.setPrompt("SELECT");
        nameSpinner.setSelection(0);
        nameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Options are matched by text, ignoring case; an item matching none of the four
                // leaves selectedMode unchanged. Each setter runs before selectedMode is updated.
                String selectedItem = (String) parent.getItemAtPosition(position);
                if(selectedItem.equalsIgnoreCase("Set device name manually")){
                    setManually(view);
                    selectedMode = 0;
                }
                if(selectedItem.equalsIgnoreCase("Use IMEI number")){
                    setImeiNumber(view);
                    selectedMode = 1;
                }
                if(selectedItem.equalsIgnoreCase("Use MAC address")){
                    setMacAddress(view);
                    selectedMode = 2;
                }
                if(selectedItem.equalsIgnoreCase("Use system generated name")){
                    setSystemGeneratedName(view);
                    selectedMode = 3;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// For request code 13 the returned text replaces the name and the cursor moves to its
			// end; focus is not requested here.
			EditText editTextServer = deviceNameField;
			switch (requestCode) {
		// retreive keyboard message
			case 13:
				String customerId = data.getStringExtra("KEYBOARDMSG");
				editTextServer.setText(customerId);
				editTextServer.setSelection(deviceNameField.getText().length());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WearLog.debugStart();
		super.onCreate(savedInstanceState);
		try {
			// With no extras, getExtras() returns null, the call throws, and fromSettings falls
			// back to false.
			Bundle extras = getIntent().getExtras();
			fromSettings = extras.getBoolean("THROUGHSETTINGS");
		} catch (Exception e) {
			fromSettings = false;
			e.printStackTrace();
		}
		List<String> deviceNameOptions;
		List<String> displayOptions;
		// The standard layout is set first and replaced by the dark one when opened from settings;
		// views are looked up afterwards, so they come from the last layout set.
		setContentView(DeviceUtils.isScreenRound(getApplicationContext())?R.layout.round_configure_device_name:R.layout.square_configure_device_name);

		if(fromSettings) {
			setContentView(DeviceUtils.isScreenRound(getApplicationContext())?R.layout.round_config_device_name_dark:R.layout.square_config_device_name_dark);
		}
		Typeface type = null;
		type = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");

		ViewGroup root = (ViewGroup) findViewById(android.R.id.content).getRootView();
		FontApplier.applyFont(root, type);

		deviceNameField = findViewById(R.id.deviceName);
		deviceNameField.setSelection(deviceNameField.getText().length());

        // When opened from settings the rename lists are used, so the system generated choice is
        // not offered.
        if(!fromSettings) {
            deviceNameOptions = buildDeviceNameOptions();
            displayOptions = buildDisplayOptions();
        } else {
            deviceNameOptions = buildRenameOptions();
            displayOptions = buildRenameDisplayOptions();
        }
        populateSpinner(deviceNameOptions,displayOptions);


		if (AndroidUtils.isGoogleDevice()) {
			findViewById(R.id.scrollView).requestFocus();
		}

		try {
			Bundle extras = getIntent().getExtras();
			// A missing extras bundle makes renaming false, as with fromSettings above.
			renaming = extras.getBoolean("RENAME");
		} catch (Exception e) {
			renaming = false;
		}
		// When renaming and a type is stored, the field is styled from that type and prefilled
		// with the stored name. SETMANUALLY enables it, USESYSTEMGENERATED disables it, and IMEI
		// and MAC change only the border.
		if (NixSettings.getSetDeviceNameType() != 0 && renaming == true) {
			if (NixSettings.getSetDeviceNameType() == DeviceIdType.SETMANUALLY.getCode()) {
				deviceNameField.setBackground(getResources().getDrawable(R.drawable.edittext_grey_border));
				deviceNameField.setEnabled(true);
			} else if (NixSettings.getSetDeviceNameType() == DeviceIdType.USEIMEI.getCode()) {
				deviceNameField.setBackground(getResources().getDrawable(R.drawable.edit_text_full_border));
			} else if (NixSettings.getSetDeviceNameType() == DeviceIdType.USESYSTEMGENERATED.getCode()) {
				deviceNameField.setBackground(getResources().getDrawable(R.drawable.edit_text_full_border));
				deviceNameField.setEnabled(false);
			} else if (NixSettings.getSetDeviceNameType() == DeviceIdType.USEMAC.getCode()) {
				deviceNameField.setBackground(getResources().getDrawable(R.drawable.edit_text_full_border));
			}
			TextView changeDeviceNameText = (TextView) findViewById(R.id.changedevicename);
			changeDeviceNameText.setText(R.string.changeDeviceName);
			deviceNameField.setText(NixSettings.getDeviceName());
			deviceNameField.setSelection(deviceNameField.getText().length());
		}

		// Kept for setImeiNumber, which asks it about the device ID and phone type.
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// If either permission is missing, both are requested with code 20 when
		// SettingsStore.isFeatureDisabled() is true; otherwise a toast appears when
		// isRestrictedBuild() is true.
		if (PermissionChecker.checkPermission(NixSettings.appContext.getApplicationContext(),Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| PermissionChecker.checkPermission(NixSettings.appContext.getApplicationContext(),Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

			if (com.zallaren.common.tool.SettingsStore.isFeatureDisabled()) {
				ActivityCompat.requestPermissions(this,new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE }, 20);
			} else if (com.zallaren.common.tool.SettingsStore.isRestrictedBuild()) {
				Toast.makeText(this, R.string.storage_phone_permission, Toast.LENGTH_SHORT).show();
			}
		}
		WearLog.debugEnd();
	}

    /**
     * Rebuilds the options and the spinner each time the screen returns to the foreground, so the
     * selection resets to the first option.
     */
    @Override
    protected void onResume(){
        super.onResume();
        List<String> deviceNameOptions;
        List<String> displayOptions;
        if(!fromSettings) {
            deviceNameOptions = buildDeviceNameOptions();
            displayOptions = buildDisplayOptions();
        } else {
            deviceNameOptions = buildRenameOptions();
            displayOptions = buildRenameDisplayOptions();
        }
        populateSpinner(deviceNameOptions,displayOptions);
    }
	@Override
	protected void onStart() {
		super.onStart();
		// Stage 3 is set by setDeviceName; once reached, this screen closes on start unless it was
		// opened for renaming.
		if (NixSettings.getSetupComplete() >= 3) {
			if (renaming == false) {
				finish();
			}
		}
	}

	public void setDeviceName(View view) {
		WearLog.debugStart();
		// An empty field is rejected. An enabled field asks for a name, a disabled one asks for a
		// selection, and the field shakes without saving.
		if (deviceNameField.getText().length() < 1) {
			if (deviceNameField.isEnabled()) {
				Toast.makeText(getApplicationContext(), "Enter Device Name", Toast.LENGTH_SHORT).show();
			} else if (deviceNameField.getText().length() < 1) {
				Toast.makeText(getApplicationContext(), "Select Radio Button ", Toast.LENGTH_SHORT).show();
			}

			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			deviceNameField.startAnimation(shake);

		} else {
			// selectedMode maps 0 to SETMANUALLY, 1 to USEIMEI, 2 to USEMAC and 3 to
			// USESYSTEMGENERATED; for example, picking the MAC option stores USEMAC's code.
			if (selectedMode == 0)
				NixSettings.setSetDeviceNameType(DeviceIdType.SETMANUALLY.getCode());

			else if (selectedMode == 1)
				NixSettings.setSetDeviceNameType(DeviceIdType.USEIMEI.getCode());

			else if (selectedMode == 3)
				NixSettings.setSetDeviceNameType(DeviceIdType.USESYSTEMGENERATED.getCode());

			else if (selectedMode == 2)
				NixSettings.setSetDeviceNameType(DeviceIdType.USEMAC.getCode());

			// With the system generated choice, the placeholder text is not stored as the name.
			// When renaming, NixService.handler gets message 66 with obj false if the handler
			// exists.
			if (systemGeneratedName == false) {
				NixSettings.setDeviceName(deviceNameField.getText().toString());
				if (NixService.handler != null && renaming == true) {
					NixService.handler.sendMessage(Message.obtain(NixService.handler, 66, false));
				}
			}
			// Stage 3 is written in both cases, which makes onStart close this screen on later
			// starts unless renaming.
			NixSettings.setSetupComplete(3);
			// First-time setup refreshes MainFrm; a rename does not.
			if (renaming == false) {
				MainFrm.refreshAll();
			}
			finish();
		}
		WearLog.debugEnd();
	}

	/**
	 * Locks the field, then fills it with the primary IMEI when both permissions are granted and
	 * the device reports a device ID or a phone type other than none. A missing permission clears
	 * the field and either requests permissions with code 20 or shows a toast.
	 */
	public void setImeiNumber(View view) {
		WearLog.debugStart();
		if (deviceNameField.isEnabled()) {
			deviceNameField.setEnabled(false);
		}

		if (PermissionChecker.checkPermission(NixSettings.appContext.getApplicationContext(),Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& PermissionChecker.checkPermission(NixSettings.appContext.getApplicationContext(),Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			if (telephonyManager.getDeviceId() != null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				deviceNameField.setText(DeviceUtils.getPrimaryImei());
				deviceNameField.setBackground(getResources().getDrawable(R.drawable.edit_text_full_border));
				deviceNameField.setEnabled(false);
				deviceNameField.setSelection(deviceNameField.getText().length());
			} else {
				// Neither a device ID nor a phone type: the field is cleared and a toast is shown.
				deviceNameField.setText("");
				Toast.makeText(this, R.string.sim_not_supported, Toast.LENGTH_SHORT).show();
			}
		} else {
			deviceNameField.setText("");

			if (com.zallaren.common.tool.SettingsStore.isFeatureDisabled()) {
				ActivityCompat.requestPermissions(this,new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE }, 20);
			} else if (!com.zallaren.common.tool.SettingsStore.isRestrictedBuild()) {
				Toast.makeText(this, R.string.storage_permission, Toast.LENGTH_SHORT).show();
			}
		}
		systemGeneratedName = false;
		WearLog.debugEnd();
	}

	/**
	 * getHardwareId() is dereferenced directly. This option is only listed while
	 * NixService.hasDeviceId() is true.
	 */
	public void setMacAddress(View view) {
		WearLog.debugStart();
		if (deviceNameField.isEnabled()) {
			deviceNameField.setEnabled(false);
		}
		deviceNameField.setBackground(getResources().getDrawable(R.drawable.edit_text_full_border));
		deviceNameField.setEnabled(false);
		// Colons and hyphens are removed and letters upper-cased; for example, "0a:1b-2c" becomes
		// "0A1B2C".
		deviceNameField.setText(NixService.getHardwareId().replace(":", "").replace("-", "").toUpperCase());
		systemGeneratedName = false;
		WearLog.debugEnd();
	}

	/**
	 * Acts only when the field is locked. It unlocks the field with the grey border and hint,
	 * restores the stored name when renaming, and otherwise clears text left by another option so
	 * a fresh name is typed.
	 */
	public void setManually(View view) {
		WearLog.debugStart();
		if (!deviceNameField.isEnabled()) {
			deviceNameField.setBackground(getResources().getDrawable(R.drawable.edittext_grey_border));
			deviceNameField.setHint(R.string.enterDeviceName);
			deviceNameField.setEnabled(true);
			if (renaming == true) {
				if (NixSettings.getDeviceName() != null) {
					deviceNameField.setText(NixSettings.getDeviceName());
					deviceNameField.setSelection(deviceNameField.getText().length());
				}
			} else if (deviceNameField.getText().length() >= 1) {
				deviceNameField.setText("");
			}
		}
		systemGeneratedName = false;
		WearLog.debugEnd();
	}

	/**
	 * Locks the field. A first setup shows the placeholder and a rename shows the stored name.
	 * Because systemGeneratedName becomes true, setDeviceName saves the mode but not this text.
	 */
	public void setSystemGeneratedName(View view) {
		WearLog.debugStart();
		if (deviceNameField.isEnabled())
			deviceNameField.setEnabled(false);

		if (renaming == true) {
			if (NixSettings.getDeviceName() != null) {
				deviceNameField.setText(NixSettings.getDeviceName());
			}
		} else {
			// The placeholder makes the field non-empty, so setDeviceName's length check passes.
			deviceNameField.setText("ClientXXX");
		}
		deviceNameField.setBackground(getResources().getDrawable(R.drawable.edit_text_full_border));
		deviceNameField.setEnabled(false);
		systemGeneratedName = true;
		WearLog.debugEnd();
	}
}
