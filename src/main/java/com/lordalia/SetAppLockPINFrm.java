/*
 * Activity where the user changes the app-lock PIN. The current PIN must match the stored one,
 * ignoring case, and the new PIN must be typed twice and match, again ignoring case. Only then is
 * it saved, and a status text goes to the NixService handler. Each field can also be filled from a
 * separate keyboard screen, whose text comes back through onActivityResult. While the screen is in
 * front, onResume turns the system "show password" setting off if it was on, and onPause turns it
 * back on.
 */
package com.lordalia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.wearable.view.CircledImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.util.FileLogger;
import fonts.FontApplier;
import wear.util.WearLog;

public class SetAppLockPINFrm extends Activity {

	private EditText currentPinField;
	private EditText newPinField;
	private EditText confirmPinField;
	/**
	 * True only while this activity has switched the system show-password setting from 1 to 0, so
	 * onPause restores the setting only when this screen changed it.
	 */
	private boolean passwordVisibilityOverridden = false;

	// receives the text typed on the keyboard screen for one of the PIN fields
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A keyboard screen that returns no data leaves all three fields as they were.
		if (data == null)
			return;
		String password = data.getStringExtra("KEYBOARDMSG");

		// Each request code sends the text to one field: 18 to the current PIN, 19 to the new PIN,
		// 21 to the confirmation; any other code is ignored. The selection is set to the text
		// length so the cursor sits after the last character.
		if (requestCode == 18) {
			currentPinField.setText(password);
			currentPinField.setSelection(currentPinField.getText().length());
			currentPinField.requestFocus();
		}
		if (requestCode == 19) {
			newPinField.setText(password);
			newPinField.setSelection(newPinField.getText().length());
			newPinField.requestFocus();
		}
		if (requestCode == 21) {
			confirmPinField.setText(password);
			confirmPinField.setSelection(confirmPinField.getText().length());
			confirmPinField.requestFocus();
		}
	}

	public void onCancelButtonClick(View view) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		WearLog.debugStart();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setapplockpin);

		{
			// The font is loaded from the app assets and applied to every view under the root of
			// the window.
			Typeface applier = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Light.ttf");
			FontApplier.applyFont((ViewGroup) this.findViewById(android.R.id.content).getRootView(), applier);
		}

		currentPinField = ((EditText) findViewById(R.id.editTextPINCurr));
		newPinField = ((EditText) findViewById(R.id.editTextPIN));
		confirmPinField = ((EditText) findViewById(R.id.editTextPIN1));
		CircledImageView acceptButton = (CircledImageView) findViewById(R.id.acceptbutton);
		CircledImageView cancelButton = (CircledImageView) findViewById(R.id.CancelButton);

		// Puts the cursor after any text the fields already hold when the screen opens.
		currentPinField.setSelection(currentPinField.getText().length());
		newPinField.setSelection(newPinField.getText().length());
		confirmPinField.setSelection(confirmPinField.getText().length());
		WearLog.debugEnd();
	}

	@Override
	protected void onPause() {

		super.onPause();
		// The flag is cleared before the setting is written back, so a second pause without a
		// resume in between does not write it again.
		if (passwordVisibilityOverridden) {
			passwordVisibilityOverridden = false;
			Settings.System.putInt(getContentResolver(),
					Settings.System.TEXT_SHOW_PASSWORD, 1);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		// SettingNotFoundException is thrown when the setting has no stored value; it is logged
		// and the setting is left unchanged.
		try {
			if (Settings.System.getInt(getContentResolver(),
					Settings.System.TEXT_SHOW_PASSWORD) == 1) {
				passwordVisibilityOverridden = true;
				Settings.System.putInt(getContentResolver(),
						Settings.System.TEXT_SHOW_PASSWORD, 0);
			}
			
		} catch (Settings.SettingNotFoundException e) {
			FileLogger.logError(e);
		}
	}

	public void onSetPINButtonClick(View view) {
		
		WearLog.debugStart();

		// Looks the fields up again by id; these are the same views held in the fields set in
		// onCreate.
		EditText password0 = (EditText) findViewById(R.id.editTextPINCurr);

		// verifying current PIN
		if (password0.getText().toString()
				.compareToIgnoreCase(NixSettings.getAppLockPin()) == 0) {
			EditText password1 = (EditText) findViewById(R.id.editTextPIN);
			String newPin = password1.getText().toString();

			password1 = (EditText) findViewById(R.id.editTextPIN1);

			// confirming new PIN
			if (newPin.compareToIgnoreCase(password1.getText().toString()) == 0) {
				// The activity finishes only on success; on either mismatch it stays open with the
				// typed text so the user can correct it.
				NixSettings.setAppLockPin(newPin);
				NixService.handler.sendMessage(Message.obtain(NixService.handler,
						9, "PIN changed"));

				finish();

			} else {
				NixService.handler.sendMessage(Message.obtain(NixService.handler,
						9, "PINs don't match"));
			}
		} else {
			NixService.handler.sendMessage(Message.obtain(NixService.handler,
					9, "Invalid current PIN"));
		}
		
		WearLog.debugEnd();

	}

}
