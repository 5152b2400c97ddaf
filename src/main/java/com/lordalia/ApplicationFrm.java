/*
 * Shows a full-screen lock screen over an app that policy has blocked, names that app from the
 * package in the "APPNAME" extra, and asks for a PIN. Touching the PIN field opens an on-screen
 * keyboard dialog built from generated buttons, and its done key copies the typed text into the
 * field. Unlock compares the field with the stored app lock PIN, ignoring case; on a match it sets
 * the shared access policy to ALLOW, records a start time and closes. Leaving the screen finishes
 * it and arms a static timer that sends the user to the home launcher 100 ms later unless access
 * was granted, and resuming cancels that timer.
 */
package com.lordalia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.device.AppListManager;
import app.device.LauncherUtils;
import fonts.FontApplier;
import app.util.FileLogger;
import wear.util.AppConstants;
import wear.util.WearLog;

public class ApplicationFrm extends Activity {
	private EditText pinInput;
	private String enteredPin;
	// Cleared on pause; never set here
	private boolean resetPending = false;
	/**
	 * Static and shared by every instance, guarded by the class lock; it holds the one pending
	 * HomeTimerTask, which onPause replaces and which onResume or the task itself cancels.
	 */
	private static Timer timer;
	// Lowercase letter layout
	final static String letters = "abcdefghijklmnopqrstuvwxyz";

	// Layout holding the keyboard keys
	private RelativeLayout keyboard;
	// Keyboard field
	private EditText keyboardField;
	// Keyboard "done" button
	private ImageButton doneKey;
	// Key to switch to numbers and symbols
	private Button numbersKey;
	// Caps key
	private ImageButton caps;
	// Backspace key
	private Button backspace;
	// Space key
	private ImageButton space;
	// ArrayList of buttons for keyboard
	private final ArrayList<Button> keyList = new ArrayList<Button>();
	// Whether or not caps button is on
	private boolean capsToggle = false;
	// String to hold the current keyboard layout
	private String layout;

	/**
	 * Reads the top activity of the foremost running task and, unless it is already the home
	 * launcher, starts the home intent. It fills NixSettings.appContext first when it is empty, so
	 * the timer thread can call it without an activity. Any failure, such as an empty task list,
	 * is only logged.
	 */
	public static void returnToHome() {
		try {
			if (NixSettings.appContext == null) {
				NixSettings.appContext = NixApplication.getAppContext();
			}
			ActivityManager am = (ActivityManager) NixSettings.appContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningTaskInfo> task = am.getRunningTasks(1);
			ComponentName cn = task.get(0).topActivity;
			if (!LauncherUtils.isHomeLauncher(cn)) {
				Intent savedIntent = new Intent();
				savedIntent.setAction(Intent.ACTION_MAIN);
				savedIntent.addCategory(Intent.CATEGORY_HOME);
				// FLAG_ACTIVITY_NEW_TASK is required because the start comes from an application
				// context rather than an activity.
				savedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				NixSettings.appContext.startActivity(savedIntent);
			}
		}
		catch (Exception ex) {
			FileLogger.logError(ex);
		}
	}

	/**
	 * Builds a new full-screen dialog from the round keyboard layout on each call and wires the
	 * control keys. Typed text collects in the dialog's own field and reaches pinInput only when
	 * the done key is pressed.
	 */
	private void showKeyboardDialog() {
		try {
			final Dialog keyboardDialog = new Dialog(ApplicationFrm.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			keyboardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			keyboardDialog.setContentView(R.layout.keyboard_round);
			keyboard = (RelativeLayout) keyboardDialog.findViewById(R.id.scroll);
			keyboardField = (EditText) keyboardDialog.findViewById(R.id.textedit);
			keyboardField.setHint("Enter Pin");
			doneKey = (ImageButton) keyboardDialog.findViewById(R.id.send);
			numbersKey = (Button) keyboardDialog.findViewById(R.id.numbers);
			caps = (ImageButton) keyboardDialog.findViewById(R.id.capital);
			backspace = (Button) keyboardDialog.findViewById(R.id.backspace);
			space = (ImageButton) keyboardDialog.findViewById(R.id.space);
			
			// Each new dialog opens on the lowercase layout, whatever mode the previous dialog was
			// left in.
			layout = letters;

			if (layout.equalsIgnoreCase("1234567890")) {
				numbersKey.setVisibility(View.GONE);
				caps.setVisibility(View.GONE);
			}

			populateKeys(layout);

			doneKey.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The cursor index is taken from keyboardField, which holds the same text, so
					// it equals pinInput's new length.
					enteredPin = keyboardField.getText().toString();
					Log.i("keyboard", "Entered onClick()");
					pinInput.setText(enteredPin);
					if (keyboardDialog != null) {
						keyboardDialog.dismiss();
					}
					pinInput.setSelection(keyboardField.getText().length());
				}
			});

			// Backspace key listener
			backspace.setOnClickListener(new View.OnClickListener() {

				// onClick method to delete last character
				@Override
				public void onClick(View arg0) {
					// The guard keeps substring from getting an end index of -1 on an empty field;
					// for example "ab" becomes "a", and the cursor is moved back to the end
					// because setText resets it.
					if (keyboardField.getText().toString().length() > 0) {
						keyboardField.setText(keyboardField.getText().toString().substring(0, keyboardField.getText().length() - 1));
						keyboardField.setSelection(keyboardField.getText().length());
					}
				}
			});

			// Space key listener
			space.setOnClickListener(new View.OnClickListener() {

				// onClick append space to keyboard field string
				@Override
				public void onClick(View arg0) {
					keyboardField.setText(keyboardField.getText() + " ");
					keyboardField.setSelection(keyboardField.getText().length());
				}
			});

			// Key to change between symbols and letters
			numbersKey.setOnClickListener(new View.OnClickListener() {

				// Remove all views and populate with the other characters
				@Override
				public void onClick(View arg0) {
					// The key's label is read as the mode. "123" means letters are showing, so a
					// press switches to AppConstants.symbols and relabels the key "Eng"; a press
					// from symbols returns to lowercase letters.
					keyboard.removeAllViews();
					// Toggle the key's label between the two modes
					if (numbersKey.getText().toString().equals("123")) {
						numbersKey.setText("Eng");
						layout = AppConstants.symbols;
					} else {
						numbersKey.setText("123");
						layout = letters;
					}
					// Re-populate with new keys
					populateKeys(layout);
				}
			});

			// Caps acts only while the label is "123" (letter mode), and flips capsToggle between
			// uppercaseLetters and lowercase letters.
			caps.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Check that the key is in letter mode
					if (numbersKey.getText().toString().equals("123")) {
						// Remove the current keys
						keyboard.removeAllViews();
						// Check if the caps button is off
						if (!capsToggle) {
							capsToggle = true;
							layout = AppConstants.uppercaseLetters;
						} else {
							capsToggle = false;
							layout = letters;
						}
						// Re-populate the view with the new layout
						populateKeys(layout);
					}
				}
			});
			// Being cancelable lets the back key dismiss the dialog, which drops the typed text
			// and leaves pinInput as it was.
			keyboardDialog.setCancelable(true);
			keyboardDialog.show();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates one 40dp square button per character and lays the buttons out in rows of four using
	 * RelativeLayout rules keyed on button ids. Each key press vibrates for 50 ms and appends the
	 * key's label to keyboardField. Placement rules look up earlier keys in keyList at i-1, i-3
	 * and i-4.
	 */
	private void populateKeys(String chars) {
		for (int i = 0; i < chars.length(); i++) {
			// Create new button with the key's index as id
			Button newKey = new Button(getApplicationContext());
			Drawable d = getResources().getDrawable(R.drawable.keyboard_button);
			newKey.setBackground(d);
			// The id is the key's index, so the rules below can refer to earlier keys by position.
			newKey.setId(i);
			newKey.setTextSize(16);
			keyList.add(newKey);
			newKey.setAllCaps(false);
			Button temp = keyList.get(i);

			// Each key is 40dp square
			float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
			// applyDimension converts 40dp to pixels for the screen density, for example 80 px at
			// density 2.0, and the cast truncates any fraction.
			int size = (int) pixel;
			RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(size, size);
			// Check if this is the first key
			if (i <= 0) {
				// Key 0 opens the first row directly under the text field and has no horizontal
				// rule, so it sits at the left edge.
				rel_btn.addRule(RelativeLayout.BELOW, R.id.textedit);
				// Check if it starts a new row
			} else {
				// Indexes 4, 8, 12 and so on start a new row at the left edge, placed below key
				// i-3.
				if (i % 4 == 0) {
					rel_btn.addRule(RelativeLayout.BELOW, keyList.get(i - 3).getId());
				} else {
					// Keys 1 to 3 sit in the first row under the text field; later keys sit under
					// the key four places back, so key 6 sits under key 2.
					if (i < 4) {
						rel_btn.addRule(RelativeLayout.BELOW, R.id.textedit);
					} else {
						rel_btn.addRule(RelativeLayout.BELOW, keyList.get(i - 4).getId());
					}
					// Key 1 gets a left margin of one key width instead of RIGHT_OF, which leaves
					// room for key 0. From key 2 on, each key is placed right of the previous one,
					// so key 6 sits right of key 5.
					if (i == 1) {
						rel_btn.setMargins(size, rel_btn.topMargin, rel_btn.rightMargin, rel_btn.bottomMargin);
					} else {
						rel_btn.addRule(RelativeLayout.RIGHT_OF, keyList.get(i - 1).getId());
					}
				}
			}
			// Set button value and layout
			temp.setLayoutParams(rel_btn);
			temp.setText("" + chars.charAt(i));

			// Click method for every button
			temp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Define variable for the vibrator
					Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
					// Vibrate for 50 milliseconds
					v.vibrate(50);
					// The clicked view is the key itself, so its label is what gets appended. The
					// cursor is moved to the end because setText resets it.
					Button tempButton = (Button) arg0;
					// Append the button's text to the keyboard field
					keyboardField.setText("" + keyboardField.getText() + tempButton.getText());
					keyboardField.setSelection(keyboardField.getText().length());
				}
			});

			// Add the new button to the keyboard
			if (temp.getParent() != null) {
				((ViewGroup) temp.getParent()).removeView(temp);
			}
			// The parent check above detaches a button that is still attached elsewhere, because
			// addView throws IllegalStateException for a view that already has a parent.
			keyboard.addView(temp);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request code 25 with data is handled: the "KEYBOARDMSG" extra replaces the PIN
		// text, and the cursor goes to its end.
		super.onActivityResult(requestCode, resultCode, intent);
		if (intent != null) {
			if (requestCode == 25) {
				String msg = intent.getStringExtra("KEYBOARDMSG");
				pinInput.setText(msg);
				pinInput.setSelection(pinInput.getText().length());
				pinInput.requestFocus();
			}
		}
	}

	public void onCancelButtonClick(View v) {
		// Cancel leaves through the home launcher instead of returning to whatever was under this
		// screen.
		returnToHome();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		WearLog.debugStart();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applock);
		pinInput = (EditText) findViewById(R.id.appLockPin);

		// The condensed Roboto font from assets is applied across the whole view tree, starting
		// from the window root.
		Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/RobotoCondensed-Light.ttf");
		ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content).getRootView();
		FontApplier.applyFont(rootView, myTypeface);
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		String appName = (String) extras.get("APPNAME");
		ApplicationInfo ai = null;
		PackageManager packageManager = getPackageManager();
		try {
			// APPNAME is used as a package name. An unknown package is logged and leaves ai null.
			ai = packageManager.getApplicationInfo(appName, 0);
		}
		catch (Exception ex) {
			FileLogger.logWarning(appName + "Not Found: " + ex.getMessage());
		}
		// Without ApplicationInfo the label is "", which isBlank rejects, so the title keeps its
		// layout text.
		String applicationName = String.valueOf((ai != null) ? packageManager.getApplicationLabel(ai) : "");
		if (!DeviceUtils.isBlank(applicationName)) {
			TextView txtAppName = (TextView) findViewById(R.id.textView1);
			txtAppName.setText(applicationName + " is blocked by your Admin. \nEnter PIN To Unlock");
		}
		// Every touch on the PIN field is consumed by returning true, so the field does not handle
		// it itself. ACTION_DOWN opens the custom keyboard dialog.
		pinInput.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN: {
						try {
							showKeyboardDialog();
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						break;
					}
				}
				pinInput.requestFocus();
				return true;
			}

		});
		WearLog.debugEnd();
	}

	/**
	 * Runs once on the timer thread 100 ms after a pause. If access is still not ALLOW, it sends
	 * the user home. It then clears the static timer only if that timer is still the one this task
	 * was scheduled on, so it does not cancel a newer timer armed by a later pause.
	 */
	private static class HomeTimerTask extends TimerTask {
		// Timer this task was scheduled on
		private Timer owner;

		public HomeTimerTask() {
		}

		@Override
		public void run() {
			WearLog.debugStart();
			if (AppListManager.settings != AccessPolicy.ALLOW) {
				WearLog.debugInfo("It seems i am being pushed back. Taking down everything with me..");
				returnToHome();
			}
			synchronized (ApplicationFrm.class) {
				if (timer != null && timer == owner) {
					timer.cancel();
					timer = null;
				}
			}
			WearLog.debugEnd();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		WearLog.debugStart();
		synchronized (ApplicationFrm.class) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			HomeTimerTask task = new HomeTimerTask();
			task.owner = timer;
			timer.schedule(task, 100);
		}
		if (resetPending) {
			// Reset the boolean
			resetPending = false;
		}
		finish();
		WearLog.debugEnd();
	}

	@Override
	public void onResume() {
		super.onResume();
		WearLog.debugStart();
		synchronized (ApplicationFrm.class) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		WearLog.debugEnd();
	}

	/**
	 * Comparison ignores case, so "AbC" matches "abc". A match sets ALLOW and startTime, which the
	 * timer task then sees, so it skips returning home. A mismatch posts message 9 with "Incorrect
	 * PIN" to the service handler.
	 */
	public void onUnlockButtonClick(View v) {
		WearLog.debugStart();
		if (pinInput.getText().toString().compareToIgnoreCase(NixSettings.getAppLockPin()) == 0) {
			AppListManager.settings = AccessPolicy.ALLOW;
			AppListManager.startTime = System.currentTimeMillis();
			finish();
		} else {
			Message msg = Message.obtain(NixService.handler, 9, "Incorrect PIN");
			NixService.handler.sendMessage(msg);
		}
		WearLog.debugEnd();
	}
}
