/*
 * Settings screen that exports the app's settings to a file, imports them from a file or URL,
 * resets them to defaults, and opens the cloud import and export screens. The embedded
 * SettingsFragment turns preference clicks into managed dialogs through showDialog. onCreateDialog
 * builds each dialog once, and onPrepareDialog starts the background work behind the progress
 * dialogs. Worker threads report back through Handlers created on the main thread: resultHandler
 * sets the import summary, and the per-dialog handlers show info text or close their dialog. Much
 * of the state is static and shared with the cloud helper classes, including the settingsManager
 * store, which must be set before launch, the pending import path, the cloud info text and the
 * import preference.
 */
package com.zallaren.common.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.view.CircledImageView;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.zallaren.common.CustomPreferences.CustomPreference;
import com.zallaren.common.tool.ImportExportResult;
import com.zallaren.common.tool.SettingsStore;
import com.zallaren.exceptionhandler.ExceptionHandlerApplication;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ProtocolException;

import license.LicenseLoader;
import app.permission.PermissionRequester;
import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;
import res.XmlResources;
import app.util.AndroidUtils;
import app.util.FileLogger;

public class ImportExportSettings extends PreferenceActivityWithToolbar {
	/**
	 * This is weak so the static field does not keep a destroyed fragment alive; getActiveFragment
	 * returns null once the reference is cleared.
	 */
	private static WeakReference<SettingsFragment> settingsFragmentRef;
	/**
	 * Must be assigned by the launching app. Its class's package name picks the product-specific
	 * branches throughout this file, such as lordalia, surelock, surefox and explorer.
	 */
	public static SettingsStore settingsManager;
	/**
	 * Package-visible so SettingsDownloadThread can read it as the id to import from.
	 */
	static String cloudSettingsId = "";
	/**
	 * Title and message text for the DIALOG_ID_CLOUD_INFO dialog. The cloud handlers write them
	 * just before showDialog, and the dialog reads them again each time it is shown.
	 */
	private static String dialogTitle;
	private static String dialogMessage;
	/**
	 * Static so setImportStatus and resultHandler can update the import entry's summary. It is set
	 * in SettingsFragment.onViewCreated and is null before that.
	 */
	private static CustomPreference importPreference;

	/**
	 * These dialog references are kept so dismissDialogs can close them from onStart and onStop;
	 * each is assigned where its dialog is built.
	 */
	AlertDialog infoDialog = null;
	ProgressDialog progressDialog = null;
	Dialog overwriteDialog = null;
	Dialog waitDialog = null;
	AlertDialog pathDialog = null;
	Dialog exportDialog = null;
	Dialog importDialog = null;
	public static SQLiteOpenHelper databaseHelper;
	ProgressDialog syncProgressDialog;
	Dialog exportOptionsDialog = null;

	/**
	 * Public and mutable: the export dialog replaces it with an entered file name that contains a
	 * dot, and later default paths and directory exports use the new name.
	 */
	public static String defaultFileName = "Settings"; //$NON-NLS-1$
	/**
	 * IDs passed to showDialog. The Activity calls onCreateDialog once per ID and reuses the
	 * result, calling onPrepareDialog before every show.
	 */
	private static final int DIALOG_ID_CLOUD_INFO = 788;
	private static final int DIALOG_ID_INFO_RESET_SETTINGS = 1000;
	private static final int DIALOG_ID_OVERWRITE = 1001;
	private static final int DIALOG_ID_EXPORT_FILE_PATH = 1002;
	private static final int IMPORT_PATH = 1003;
	private static final int FILE_BROWSE_DIALOG = 1004;
	private static final int DIALOG_ID_INFO = 1005;
	/**
	 * Package-visible because it also serves as the message code that SettingsDownloadCallback
	 * posts to resultHandler.
	 */
	static final int DIALOG_ID_IMPORT_PROGRESS = 1006;
	private static final int DIALOG_ID_CLOUD_IMPORT_PROGRESS = 1007;
	private static final int DIALOG_ID_EXPORT_CLOUD_OPTIONS = 1008;
	private static final int DIALOG_ID_NIX_IMPORT_FILE_PATH = 1009;
	private static final int DIALOG_ID_SETTINGSSYNC = 1010;
	private static final int DIALOG_ID_RESET_FAILED = 1011;
	private static final int DIALOG_ID_CLOUD_PROGRESS = 1012;
	/**
	 * Hands the path entered in the import dialog to the import thread started in onPrepareDialog;
	 * that thread clears it after reading.
	 */
	private static String pendingImportPath = "";
	/**
	 * Set to true when a settings reset is confirmed in createInfoDialog.
	 */
	public static boolean forceFlag;
	private FrameLayout confirmLayout;
	/**
	 * File awaiting overwrite confirmation. writeSettingsFile sets it before showing the overwrite
	 * dialog, which needs it both for the file name and for the confirmed write.
	 */
	private File pendingFile;
	private FrameLayout progressLayout;
	private CircledImageView confirmButton;
	private CircledImageView cancelButton;
	private TextView titleView;
	private TextView messageView;

	/**
	 * createInfoDialog points both confirm references at the same reset dialog.
	 */
	Dialog firstConfirmDialog = null;
	Dialog secondConfirmDialog = null;
	Dialog cloudOptionsDialog = null;

	/**
	 * Dismisses at most one dialog from the first chain, whichever is first non-null. It
	 * separately dismisses one of exportDialog or importDialog while the activity is finishing,
	 * except when the package name equals com.zallaren.surelockwear, ignoring case.
	 */
	private void dismissDialogs() {

		// The fragment's import progress dialog is checked first, so while it exists none of the
		// activity's own dialogs in this chain are dismissed.
		if (getActiveFragment() != null && getActiveFragment().progressDialog != null) {
			getActiveFragment().progressDialog.dismiss();
		} else if (infoDialog != null) {
			infoDialog.dismiss();
		} else if (progressDialog != null) {
			progressDialog.dismiss();
		} else if (overwriteDialog != null) {
			overwriteDialog.dismiss();
		} else if (waitDialog != null) {
			waitDialog.dismiss();
		} else if (pathDialog != null) {
			pathDialog.dismiss();
		} else if (exportOptionsDialog != null) {
			exportOptionsDialog.dismiss();
		} else if (syncProgressDialog != null) {
			syncProgressDialog.dismiss();
		} else if (firstConfirmDialog != null) {
			firstConfirmDialog.dismiss();
		} else if (secondConfirmDialog != null) {
			secondConfirmDialog.dismiss();
		} else if (cloudOptionsDialog != null) {
			cloudOptionsDialog.dismiss();
		}

		if (isFinishing() && getPackageName().equalsIgnoreCase("com.zallaren.surelockwear") == false) {
			if (exportDialog != null)
				exportDialog.dismiss();
			else if (importDialog != null)
				importDialog.dismiss();
		}
	}

	/**
	 * Preference screen for this activity. It loads a separate XML for lordalia and wires each
	 * entry to a dialog or an activity.
	 */
	public static class SettingsFragment extends SearchablePreferenceFragment {
		private CustomPreference exportSettings;
		private CustomPreference exportSettingsCloud;
		private CustomPreference importSettingsCloud;
		private CustomPreference listResetSettings;
		/**
		 * Import progress dialog. The activity creates it in onCreateDialog, and resultHandler
		 * dismisses it when the import ends.
		 */
		private ProgressDialog progressDialog;
		private PreferenceScreen preferenceScreen;
		/**
		 * When true, the next prepare of DIALOG_ID_CLOUD_PROGRESS starts one cloud export request
		 * and clears the flag again.
		 */
		private boolean pendingCloudFetch = false;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Without settingsManager the activity relaunches the app and finishes.
			if (settingsManager == null)
				return;
			if (settingsManager.getClass().getPackage().getName().contains("lordalia"))
				addPreferencesFromResource(XmlResources.importExportLordalia);
			else
				addPreferencesFromResource(XmlResources.importExport);

			indexScreen(getPreferenceScreen(), "com.zallaren.common.ui.ImportExportSettings");
		}

		@Override
		public void onViewCreated(View v, Bundle savedInstanceState) {
			// Resources.getColor with a Theme needs API 23. It uses the application context's
			// theme, not the activity's.
			v.setBackgroundColor(getResources().getColor(ColorIds.background, ExceptionHandlerApplication.getAppContext().getTheme()));
			super.onViewCreated(v, savedInstanceState);
			v.requestFocus();

			preferenceScreen = getPreferenceScreen();

			// These keys must match the loaded preference XML. findPreference returns null for a
			// missing key, and the listener setup below would then throw.
			exportSettings = (CustomPreference) preferenceScreen.findPreference("exportSettings");
			exportSettingsCloud = (CustomPreference) preferenceScreen.findPreference("exportSettingsCloud");
			importPreference = (CustomPreference) preferenceScreen.findPreference("importSettings");
			importSettingsCloud = (CustomPreference) preferenceScreen.findPreference("importSettingsCloud");
			listResetSettings = (CustomPreference) preferenceScreen.findPreference("listResetSettings");

			// Cloud import and export are removed for the explorer package
			if (settingsManager.getClass().getPackage().getName().contains("explorer")) {
				PreferenceCategory exportSettingsCategory = (PreferenceCategory) findPreference("export_settings");
				PreferenceCategory importSettingsCategory = (PreferenceCategory) findPreference("import_settings");

				exportSettingsCategory.removePreference(exportSettingsCloud);
				importSettingsCategory.removePreference(importSettingsCloud);

			}
			// Builds an extra back entry. It is added to the "back" category only when the store's
			// package does not contain surelock.
			Preference preferenceCategory = new SurePreference(getContext(),
					getResources().getDrawable(DrawableIds.backIcon));
			preferenceCategory.setTitle(StringIds.backTitle);
			preferenceCategory.setSummary(StringIds.backSummary);
			preferenceCategory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public synchronized boolean onPreferenceClick(Preference preference) {

					// Any open search activity is closed before the back press reaches this
					// activity. Returning false reports the click as not handled to the preference
					// framework.
					if (MainSearchActivity.instance != null)
						MainSearchActivity.instance.closeActivity();
					getActivity().onBackPressed();
					return false;
				}
			});

			if (!settingsManager.getClass().getPackage().getName().contains("surelock")) {
				((PreferenceCategory) preferenceScreen.findPreference("back")).addPreference(preferenceCategory);
			}

			importPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public synchronized boolean onPreferenceClick(Preference preference) {
					// The import entry opens DIALOG_ID_EXPORT_FILE_PATH. Its dialog is built by
					// createExportFileDialog and imports from the entered path.
					getActivity().showDialog(DIALOG_ID_EXPORT_FILE_PATH);
					return false;
				}
			});

			importSettingsCloud.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public synchronized boolean onPreferenceClick(Preference preference) {
					// Both extras are passed as the strings "true" and "false", not booleans. The
					// cloud browse button in createExportOptionsDialog sends the same two extras
					// with the values swapped.
					startActivity(new Intent(getContext(), ExistingCloudImportExport.class).putExtra("importsettings", "true").
							putExtra("autoimportsettings", "false"));
					return false;
				}
			});

			exportSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public synchronized boolean onPreferenceClick(Preference preference) {
					// The export entry opens IMPORT_PATH. Its dialog is built by
					// createImportFileDialog and writes the settings file.
					getActivity().showDialog(IMPORT_PATH);
					return false;
				}
			});

			exportSettingsCloud.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(getContext(), ExportCloudSettings.class));
					return false;
				}
			});

			listResetSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public synchronized boolean onPreferenceClick(Preference preference) {
					//Disabling home screen function in SureFox is effective after restarting the app
					if (settingsManager.isDisableOtherHomeScreens() && settingsManager.getClass().getPackage().getName().contains("surefox")) {
						// Only SureFox with other home screens disabled gets this extra
						// confirmation. OK then opens the same reset dialog as the else branch,
						// and Cancel does nothing.
						new AlertDialog.Builder(getContext())
								.setTitle("Disable Other Home Screens")
								.setMessage("This action requires restart of SureFox.\r\nDo you want to continue?")
								.setCancelable(false)
								.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
									public synchronized void onClick(DialogInterface dialog, int whichButton) {
										getActivity().showDialog(DIALOG_ID_INFO_RESET_SETTINGS);
									}
								})
								.setNegativeButton("Cancel", null)
								.create()
								.show();
					} else {
						getActivity().showDialog(DIALOG_ID_INFO_RESET_SETTINGS);
					}
					return false;
				}
			});
		}

		private void refreshSettings() {
		}

	}

	/**
	 * Returns user text for an import result by ordinal position. Any ordinal above 7 gets the
	 * generic import error message.
	 */
	public static String getImportMessage(Context context, ImportExportResult importExportResult) {
		// messages are chosen by the position of the result constant
		switch (importExportResult.ordinal()) {
		case 0:
			return context.getResources().getString(
					StringIds.importSuccess);
		case 1:
			return context.getResources().getString(
					StringIds.fileNotExistsMessage);
		case 2:
			return context.getResources().getString(
					StringIds.incompatibleApkMessage);
		case 3:
			return context.getResources().getString(
					StringIds.apkExpiredMessage);
		case 4:
			return context.getResources().getString(
					StringIds.emptyDataPlanMessage);
		case 5:
			// Only this case reads its text through LicenseLoader with the context instead of the
			// context's resources.
			return LicenseLoader.getLocalizedString(
					StringIds.planSubscriptionExpiredMessage, context);
		case 6:
			return context.getResources().getString(
					StringIds.planValidityExpiredMessage);
		case 7:
			return context.getResources().getString(
					StringIds.invalidXmlFileMessage);
		default:
			return context.getResources().getString(
					StringIds.importErrorMessage);
		}
	}

	/**
	 * Returns null when no fragment has been created yet or when it has been garbage collected.
	 */
	public static SettingsFragment getActiveFragment() {
		return AndroidUtils.isReferenceAlive(settingsFragmentRef) ? settingsFragmentRef.get() : null;
	}


	@Override
	public synchronized void finish() {
		// finish is also reached from onCreate when settingsManager is null, so unregistering
		// happens on that path too.
		AndroidUtils.unregisterActivity(this);
		super.finish();
	}

	@Override
	protected synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		SettingsFragment prefs = new SettingsFragment();
		// The new fragment replaces any earlier one in the static weak reference, so
		// getActiveFragment always refers to the latest screen.
		settingsFragmentRef = new WeakReference<>(prefs);
		// The fragment is committed before the settingsManager check, and its onCreatePreferences
		// returns early when the store is null.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(ViewIds.settingsContainer, prefs)
				.commit();

		// A lordalia store sets its title here. The branches below then set titles for surelock,
		// surefox, surevideo and droidsignage, checked in that order.
		if (settingsManager != null && settingsManager.getClass().getPackage().getName().contains("lordalia")) {
			setTitle(settingsManager.getClass().getPackage().getName().contains("lordalia") ? StringIds.importExportTitleLordalia : StringIds.importExportTitle);
		}
		// Without a settings store the screen cannot load its preferences, so the app's launch
		// activity is started and this one finishes. Failures of the relaunch are ignored.
		if (settingsManager == null) {
			try {
				FileLogger.logInfo("Pref was null so going back to package launch><");
				String packageName = getApplicationContext().getPackageName();
				Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
				startActivity(intent);
			} catch (Exception ex) {
			}
			finish();
			return;
		}

		// Window setup follows two store flags, server sync pending and driver safety active. The
		// same flags are passed to the file browser later.
		AndroidUtils.setupActivityWindow(this,
				settingsManager.isServerSyncPending(),
				settingsManager.isDriverSafetyActive(), true);
		if (settingsManager.getClass().getPackage().getName().contains("surelock")) {
			setTitle(StringIds.titleSurelock);
		} else if (settingsManager.getClass().getPackage().getName().contains("surefox")) {
			setTitle(StringIds.titleSurefox);
		} else if (settingsManager.getClass().getPackage().getName().contains("surevideo")) {
			setTitle(StringIds.titleSurevideo);
		} else if (settingsManager.getClass().getPackage().getName().contains("droidsignage")) {
			setTitle(StringIds.titleDroidsignage);
		}


	}


	/**
	 * Create reset settings info dialog
	 * @return settings info dialog
	 */
	private final Dialog createInfoDialog()
	{
		// The reset title is chosen by the product name found in the store's package, checked in
		// order. An unknown package gets the default title.
		String dialogTitle = "";
		if (settingsManager.getClass().getPackage().getName().contains("surelock")) {
			dialogTitle = getResources().getString(StringIds.resetTitleSurelock);
		} else if (settingsManager.getClass().getPackage().getName().contains("surefox")) {
			dialogTitle = getResources().getString(StringIds.resetTitleSurefox);
		} else if (settingsManager.getClass().getPackage().getName().contains("surevideo")) {
			dialogTitle = getResources().getString(StringIds.resetTitleSurevideo);
		} else if (settingsManager.getClass().getPackage().getName().contains("lordalia")) {
			dialogTitle = getResources().getString(StringIds.resetTitleLordalia);
		} else {
			dialogTitle = getResources().getString(StringIds.resetTitleDefault);
		}
		try
		{
			// The dialog is built on waitDialog, so dismissDialogs can also close it through that
			// field.
			waitDialog = new android.app.Dialog(this, StyleIds.wearDialog);
			waitDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
			applyDialogLayout(waitDialog);

			// The product title is written to the dialogMessage view and the reset prompt to the
			// dialogTitle view.
			TextView tv_Title = (TextView) waitDialog.findViewById(ViewIds.dialogMessage);
			tv_Title.setVisibility(View.VISIBLE);
			tv_Title.setGravity(Gravity.CENTER);
			TextView tv_Message = (TextView) waitDialog.findViewById(ViewIds.dialogTitle);

			CircledImageView updateBtn = (CircledImageView) waitDialog.findViewById(ViewIds.dialogOk);
			CircledImageView cancelBtn = (CircledImageView) waitDialog.findViewById(ViewIds.dialogCancel);

			tv_Title.setText(dialogTitle);
			tv_Message.setText(StringIds.resetSettings);

			secondConfirmDialog = waitDialog;

			// Confirming sets forceFlag and opens DIALOG_ID_SETTINGSSYNC, whose onPrepareDialog
			// starts the reset thread. The Nix reset flag is then set and this dialog closes.
			updateBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					forceFlag = true;
					showDialog(ImportExportSettings.DIALOG_ID_SETTINGSSYNC);
					if (secondConfirmDialog != null) {
						settingsManager.setNixReset(true);
						secondConfirmDialog.dismiss();
					}
				}
			});
			firstConfirmDialog = waitDialog;
			// Cancelling only clears the Nix reset flag and leaves the settings as they are.
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (firstConfirmDialog != null) {
						settingsManager.setNixReset(false);
						firstConfirmDialog.dismiss();
					}
				}
			});


			waitDialog.setCancelable(true);
			// The dialog is shown here and also returned to onCreateDialog, so showDialog shows
			// the same instance again.
			waitDialog.show();
			if (AndroidUtils.hasKeyNavigation()) {
				waitDialog.findViewById(ViewIds.scrollView).requestFocus();
			}
			return waitDialog;
		}
		catch (Exception ex)
		{
			// Any failure while building returns null, and onCreateDialog returns that null for
			// this ID.
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Caches the overwrite dialog's views in fields for createOverwriteDialog. A failure is only
	 * printed, so fields keep the values from an earlier call or stay null.
	 */
	private void bindDialogViews(Dialog importDialog) {
		try {
			titleView = (TextView) importDialog.findViewById(ViewIds.dialogTitle);
			titleView.setVisibility(View.VISIBLE);
			messageView = (TextView) importDialog.findViewById(ViewIds.dialogMessage);
			confirmLayout = (FrameLayout) importDialog.findViewById(ViewIds.confirmLayout);
			progressLayout = (FrameLayout) importDialog.findViewById(ViewIds.progressLayout);
			cancelButton = (CircledImageView) importDialog.findViewById(ViewIds.overwriteCancel);
			confirmButton = (CircledImageView) importDialog.findViewById(ViewIds.overwriteOk);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks whether to replace pendingFile. Call it only while pendingFile is set, because the
	 * message uses its name.
	 */
	private Dialog createOverwriteDialog() {
		overwriteDialog = new android.app.Dialog(this, StyleIds.wearDialog);
		overwriteDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		// Only packages containing surelockwear or lordalia get an overwrite layout here.
		if (getApplicationContext().getPackageName().contains("surelockwear")) {
			overwriteDialog.setContentView(LayoutIds.overwriteSurelockWear);
		} else if (getApplicationContext().getPackageName().contains("lordalia")) {
			overwriteDialog.setContentView(LayoutIds.overwriteLordalia);
		}

		bindDialogViews(overwriteDialog);

		confirmLayout.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);

		titleView.setText(StringIds.overwriteTitle);
		// The $FILENAME$ placeholder in the message is replaced by the pending file's name, for
		// example "Settings" for /sdcard/Settings.
		messageView.setText(getResources().getString(StringIds.overwriteMessage).replace("$FILENAME$", pendingFile.getName()));

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActiveFragment() != null) {
					// The path is read from pendingFile before writeSettingsFile clears it.
					// confirmed=true makes the call write over the file instead of asking again.
					if (writeSettingsFile(pendingFile.getAbsolutePath(), true, null)) {
						getActiveFragment().exportSettings.setSummary(
								StringIds.exportSuccess);
					} else
						getActiveFragment().exportSettings.setSummary(
								StringIds.exportFailed);
				}
				if (overwriteDialog != null) {
					overwriteDialog.dismiss();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActiveFragment() != null)
					getActiveFragment().exportSettings.setSummary(
							StringIds.exportCancelled);
				if (overwriteDialog != null) {
					overwriteDialog.dismiss();
				}
			}
		});

		return overwriteDialog;
	}

	private void startCloudRequest(String cloudId, final Dialog dialog) {
		// This Handler is created on the calling main thread, so messages from the export thread
		// run on the UI thread. what 1 shows its text in the cloud info dialog, and what 2 closes
		// the given dialog.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				try {
					switch (message.what) {
						case 1:
							// The static title and message are set before showDialog because the
							// cached info dialog reads them each time it is shown.
							dialogTitle = getResources().getString(StringIds.cloudInfoTitle);
							dialogMessage = (String) message.obj;
							showDialog(DIALOG_ID_CLOUD_INFO);
							break;
						case 2:
							if (dialog != null)
								dialog.dismiss();
							break;
						default:
							break;
					}
				} catch (Exception ex) {
					FileLogger.logError(ex);
				}

			}
		};
		// The thread keeps this activity and handler so its callback can reach resources and post
		// results.
		CloudExportRequestThread exportThread = new CloudExportRequestThread(this, cloudId, handler);
		exportThread.start();
	}

	/**
	 * Posts an error text (what 1) and then a close request (what 2) to the handler.
	 */
	final void sendCloudError(Handler handler, Exception error) {
		try {
			Message message;
			// ProtocolException is a subclass of IOException, so it is tested first. Otherwise it
			// would get the connection message instead of the protocol message.
			if (error instanceof ProtocolException) {
				message = Message.obtain(handler, 1, getResources().getString(StringIds.protocolError));
			} else if (!(error instanceof IOException)) {
				String errorMessage = error.getMessage();
				handler.sendMessage(Message.obtain(handler, 1,
						AndroidUtils.isNullOrEmpty(errorMessage) ? getResources().getString(StringIds.unknownError) : errorMessage));
				FileLogger.logError(error);
				return;
			} else {
				message = Message.obtain(handler, 1, getResources().getString(StringIds.connectionError));
			}
			handler.sendMessage(message);
		} catch (Exception ex) {
			// If building the text fails, the original error is logged rather than the new
			// exception.
			FileLogger.logError(error);
		} finally {
			// This runs on every path, so the close message always follows.
			handler.sendMessage(Message.obtain(handler, 2));
		}
	}

	/**
	 * Uses the same mapping and message order as sendCloudError, for the cloud import thread and
	 * its callback.
	 */
	final void sendSettingsError(Handler handler, Exception error) {
		try {
			Message message;
			if (error instanceof ProtocolException) {
				message = Message.obtain(handler, 1, getResources().getString(StringIds.protocolError));
			} else if (!(error instanceof IOException)) {
				String errorMessage = error.getMessage();
				handler.sendMessage(Message.obtain(handler, 1,
						AndroidUtils.isNullOrEmpty(errorMessage) ? getResources().getString(StringIds.unknownError) : errorMessage));
				FileLogger.logError(error);
				return;
			} else {
				message = Message.obtain(handler, 1, getResources().getString(StringIds.connectionError));
			}
			handler.sendMessage(message);
		} catch (Exception ex) {
			FileLogger.logError(error);
		} finally {
			handler.sendMessage(Message.obtain(handler, 2));
		}
	}

	/**
	 * Returns true when the data was written or the overwrite dialog was shown. Returns false for
	 * a blank path, a target that is a directory, a write failure or an exception.
	 */
	private boolean writeSettingsFile(String filePath, boolean confirmed, Dialog dialog) {
		FileLogger.logEntering();
		FileLogger.logInfo("Overwrite: " + confirmed);
		// Cleared on each call, so only the branch that waits for confirmation leaves a pending
		// file.
		pendingFile = null;
		if (filePath != null && !AndroidUtils.isBlank(filePath)) {
			try {
				FileLogger.logInfo("file: " + filePath);
				File outFile = new File(filePath);
				// A directory path gets defaultFileName appended; with the default name, /sdcard
				// becomes /sdcard/Settings.
				if (outFile.exists() && outFile.isDirectory()) {
					outFile = new File(filePath, defaultFileName);
				}
				// If the appended path is itself a directory, nothing is written.
				if (outFile.exists() && outFile.isDirectory()) {
					FileLogger.logInfo("file:" + filePath + " exists but it is directory");
					FileLogger.logExiting();
					return false;
				}
				// Returning true here means the question is still pending. The overwrite dialog
				// sets the export summary again once it is answered.
				if (outFile.exists() && !confirmed) {
					FileLogger.logInfo("waiting for confirmation for file overriding 1");
					pendingFile = outFile;
					Dialog overwriteDialog = createOverwriteDialog();
					overwriteDialog.show();
					FileLogger.logInfo("waiting for confirmation for file overriding 2");
					FileLogger.logExiting();
					return true;
				} else {
					FileLogger.logInfo("Retriving data for export");
					String data = settingsManager.getSettingsData();
					FileLogger.logInfo("SETTINGS FILE: " + data);
					if (AndroidUtils.writeFile(outFile.getAbsolutePath(), data)) {
						FileLogger.logExiting();
						FileLogger.logInfo("Sucessfully written file");
						return true;
					} else {
						FileLogger.logInfo("Something went wrong while writing file");
						FileLogger.logExiting();
						return false;
					}
				}
			} catch (Exception ex) {
				FileLogger.logError(ex);
			}
		} else {
			FileLogger.logInfo("File path is null or empty");
		}
		FileLogger.logExiting();
		return false;
	}

	/**
	 * Builds the auto-import source dialog and stores it in cloudOptionsDialog. onCreateDialog
	 * also keeps it as exportOptionsDialog and adds a show listener that resets the fields from
	 * settingsManager.
	 */
	private Dialog createExportOptionsDialog() {
		cloudOptionsDialog = new android.app.Dialog(this, StyleIds.exportOptionsDialog);

		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(LayoutIds.exportOptions, null);

		final RadioButton rbFile = (RadioButton) layout.findViewById(ViewIds.fileRadio);
		final RadioButton rbCloud = (RadioButton) layout.findViewById(ViewIds.cloudRadio);
		final EditText etFilePath = (EditText) layout.findViewById(ViewIds.filePathText);
		final EditText etCloudId = (EditText) layout.findViewById(ViewIds.cloudIdText);
		final ImageView bFileBrowse = (ImageView) layout.findViewById(ViewIds.fileBrowseButton);
		final ImageView bCloudBrowse = (ImageView) layout.findViewById(ViewIds.cloudBrowseButton);

		final Button okButton = (Button) layout.findViewById(ViewIds.okButton);
		final Button cancelButton = (Button) layout.findViewById(ViewIds.cancelButton);

		// Source 0 checks the file radio and source 1 the cloud radio. This switch sets only the
		// browse buttons; the show listener in onCreateDialog enables the text fields. Any other
		// value leaves the radios as the layout defines them.
		switch (settingsManager.getAutoImportSource()) {
			case 0:
				rbFile.setChecked(true);
				rbCloud.setChecked(false);
				bFileBrowse.setEnabled(true);
				bCloudBrowse.setEnabled(false);
				bFileBrowse.setImageDrawable(getResources().getDrawable(DrawableIds.browseEnabled));
				bCloudBrowse.setImageDrawable(getResources().getDrawable(DrawableIds.cloudBrowseDisabled));
				etFilePath.requestFocus();
				break;
			case 1:
				rbCloud.setChecked(true);
				rbFile.setChecked(false);
				bFileBrowse.setEnabled(false);
				bCloudBrowse.setEnabled(true);
				bFileBrowse.setImageDrawable(getResources().getDrawable(DrawableIds.browseDisabled));
				bCloudBrowse.setImageDrawable(getResources().getDrawable(DrawableIds.cloudBrowseEnabled));
				etCloudId.requestFocus();
				break;
		}

		// Each radio's listener runs on both check and uncheck, so switching fires both listeners.
		// They agree: one row is enabled, the other disabled, and the enabled row's field takes
		// focus.
		rbFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				EditText ref;
				if (isChecked) {
					etFilePath.setEnabled(true);
					etCloudId.setEnabled(false);
					bFileBrowse.setEnabled(true);
					bCloudBrowse.setEnabled(false);
					bFileBrowse.setImageDrawable(getResources().getDrawable(DrawableIds.browseEnabled));
					bCloudBrowse.setImageDrawable(getResources().getDrawable(DrawableIds.cloudBrowseDisabled));
					ref = etFilePath;
				} else {
					etFilePath.setEnabled(false);
					etCloudId.setEnabled(true);
					bFileBrowse.setEnabled(false);
					bCloudBrowse.setEnabled(true);
					bFileBrowse.setImageDrawable(getResources().getDrawable(DrawableIds.browseDisabled));
					bCloudBrowse.setImageDrawable(getResources().getDrawable(DrawableIds.cloudBrowseEnabled));
					ref = etCloudId;
				}
				ref.requestFocus();
			}
		});

		rbCloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				EditText ref;
				if (isChecked) {
					etFilePath.setEnabled(false);
					etCloudId.setEnabled(true);
					bFileBrowse.setEnabled(false);
					bCloudBrowse.setEnabled(true);
					bFileBrowse.setImageDrawable(getResources().getDrawable(DrawableIds.browseDisabled));
					bCloudBrowse.setImageDrawable(getResources().getDrawable(DrawableIds.cloudBrowseEnabled));
					ref = etCloudId;
				} else {
					etFilePath.setEnabled(true);
					etCloudId.setEnabled(false);
					bFileBrowse.setEnabled(true);
					bCloudBrowse.setEnabled(false);
					bFileBrowse.setImageDrawable(getResources().getDrawable(DrawableIds.browseEnabled));
					bCloudBrowse.setImageDrawable(getResources().getDrawable(DrawableIds.cloudBrowseDisabled));
					ref = etFilePath;
				}
				ref.requestFocus();
			}
		});

		etFilePath.setText(settingsManager.getAutoImportFilePath(defaultFileName));
		etCloudId.setText(settingsManager.getCloudId());

		bFileBrowse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The browser reports back through a static listener. A chosen file fills the path
				// field, and directories are refused by returning false.
				AndroidFileBrowser.setSelectionListener(new AndroidFileBrowser.FileSelectionListener() {

					@Override
					public boolean onFileChosen(File file) {
						etFilePath.setText(file.getAbsolutePath());
						return true;
					}

					@Override
					public boolean onDirectoryChosen(File directory, boolean shouldSave) {
						return false;
					}
				});
				// The browser's static display flags are set before each launch from the same
				// store flags used for the window setup.
				AndroidFileBrowser.showTitleBar = settingsManager.isServerSyncPending();
				AndroidFileBrowser.transparentBackground = settingsManager.isDriverSafetyActive();
				startActivity(new Intent(ImportExportSettings.this, AndroidFileBrowser.class));
			}
		});

		bCloudBrowse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A cloud id chosen in that screen is written into the cloud id field through this
				// listener.
				ExistingCloudImportExport.setListener(new ExistingCloudImportExport.CloudIdListener() {

					@Override
					public boolean onCloudId(String cloudId) {
						etCloudId.setText(cloudId);
						return true;
					}
				});
				startActivity(new Intent(ImportExportSettings.this, ExistingCloudImportExport.class).putExtra("autoimportsettings", "true").
						putExtra("importsettings", "false"));
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Values are saved before validation, so a blank field is still stored even though
				// the toast keeps the dialog open.
				if (rbFile.isChecked())
					settingsManager.setAutoImportSource(0);
				else
					settingsManager.setAutoImportSource(1);

				settingsManager.setAutoImportFile(etFilePath.getText().toString());
				// The cloud id field is saved with setCloudExportId, while getCloudId supplies its
				// initial text.
				settingsManager.setCloudExportId(etCloudId.getText().toString());

				// The dialog closes only when the field for the selected source is not blank.
				if (settingsManager.getAutoImportSource() == 1) {
					if (!AndroidUtils.isBlank(etCloudId.getText().toString())) {
						cloudOptionsDialog.dismiss();
					} else {
						Toast.makeText(
								ImportExportSettings.this,
								"Cloud ID cannot be empty!",
								Toast.LENGTH_LONG).show();
					}
				} else {
					if (!AndroidUtils.isBlank(etFilePath.getText().toString())) {
						cloudOptionsDialog.dismiss();
					} else {
						Toast.makeText(
								ImportExportSettings.this,
								"File path cannot be empty!",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cloudOptionsDialog.dismiss();
			}
		});

		cloudOptionsDialog.setContentView(layout);
		return cloudOptionsDialog;
	}

	/**
	 * Lets other classes set the import summary. It has no effect until the fragment has bound the
	 * import preference.
	 */
	public static void setImportStatus(String status) {
		if (importPreference != null)
			importPreference.setSummary(status);
	}

	/**
	 * Only surelockwear and lordalia packages get a content view. lordalia picks its layout by
	 * screen shape.
	 */
	public void applyDialogLayout(Dialog dialog) {
		if (dialog == null) {
			return;
		}
		if (getApplicationContext().getPackageName().contains("surelockwear")) {
			dialog.setContentView(LayoutIds.dialogSurelockWear);
		} else if (getApplicationContext().getPackageName().contains("lordalia")) {
			if (AndroidUtils.isRoundScreen(getApplicationContext())) {
				dialog.setContentView(LayoutIds.dialogLordaliaRound);
			} else {
				dialog.setContentView(LayoutIds.dialogLordaliaSquare);
			}
		}

	}

	/**
	 * Builds a non-cancelable progress dialog with a product layout and the given title and
	 * message. It is not shown when the activity is finishing.
	 */
	public ProgressDialog createProgressDialog(String strTitle, String message) {
		Activity mActivity = this;
		ProgressDialog progressDialog = new ProgressDialog(this, StyleIds.progressDialog);

		try {
			if (!mActivity.isFinishing()) {
				// show comes before setContentView because ProgressDialog installs its own layout
				// when it is first shown, which would replace a layout set earlier.
				progressDialog.show();
			}
		} catch (WindowManager.BadTokenException e) {
			// BadTokenException is thrown when the window token is no longer valid. It is logged,
			// and the dialog is still configured and returned.
			e.printStackTrace();
			FileLogger.logInfo("progress dialog exception- " + e);
		}
		progressDialog.setCancelable(false);


		if (this.getApplicationContext().getPackageName().contains("surelockwear")) {
			progressDialog.setContentView(LayoutIds.progressSurelockWear);
		} else if (this.getApplicationContext().getPackageName().contains("lordalia")) {
			progressDialog.setContentView(LayoutIds.progressLordalia);
		}

		TextView tv_title = (TextView) progressDialog.findViewById(ViewIds.progressTitle);
		TextView tv_Message = (TextView) progressDialog.findViewById(ViewIds.progressMessage);
		tv_title.setText(strTitle);
		tv_Message.setText(message);

		return progressDialog;
	}

	/**
	 * showDialog calls this once per dialog ID, and the Activity caches the returned instance.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected synchronized Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_ID_CLOUD_INFO: {
				AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this)
						.setTitle(dialogTitle)
						.setMessage(dialogMessage)
						.setPositiveButton(StringIds.ok, null);
				infoDialog = infoDialogBuilder.create();
				infoDialog.setCanceledOnTouchOutside(false);
				// The show listener re-reads the static title and message, because the cached
				// dialog would otherwise keep the text from its first showing. setOnShowListener
				// needs API 8, hence the check against ECLAIR_MR1.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
					infoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							((AlertDialog) dialog).setTitle(dialogTitle);
							((AlertDialog) dialog).setMessage(dialogMessage);
						}
					});
				dialog = infoDialog;
				break;
			}

			case DIALOG_ID_INFO_RESET_SETTINGS:
				dialog = createInfoDialog();
				break;

			case DIALOG_ID_OVERWRITE:
				// Without a pending file the overwrite dialog has no file name to show, so the
				// default handling is used.
				if (pendingFile != null) {
					dialog = createOverwriteDialog();
				} else {
					dialog = super.onCreateDialog(id);
				}
				break;

			// This ID builds the import dialog, and IMPORT_PATH builds the export dialog.
			case DIALOG_ID_EXPORT_FILE_PATH:
				dialog = createExportFileDialog();
				if (dialog != null)
					break;
				// a dialog that could not be built falls back to the next one
			case IMPORT_PATH:
				dialog = createImportFileDialog();
				if (dialog != null)
					break;
				// a dialog that could not be built falls back to the next one
			case DIALOG_ID_RESET_FAILED: {
				// Reached directly through DIALOG_ID_RESET_FAILED after a failed reset, or when
				// both file dialogs fail to build.
				AlertDialog.Builder builder = new AlertDialog.Builder(this).
						setNegativeButton(StringIds.ok, null).
						setMessage(StringIds.resetFailed).
						setTitle(StringIds.resetSettings);
				dialog = builder.create();
				break;
			}

			case FILE_BROWSE_DIALOG: {
				String importFile = settingsManager.getAutoImportFilePath(defaultFileName);
				// A path starting with http: is passed as it is. Any other non-null path is made
				// absolute, so a relative "Settings" resolves against the process working
				// directory.
				pathDialog = AndroidUtils.createBrowseDialog(this, (importFile != null && !importFile.startsWith("http:")) ? new File(importFile).getAbsolutePath() : importFile, settingsManager.isServerSyncPending(), settingsManager.isDriverSafetyActive(), false,
						new DialogInterface.OnClickListener() {
							public synchronized void onClick(DialogInterface dialog, int id) {
								// The entry is read from the browse dialog's android.R.id.edit
								// field. A blank entry leaves the stored path unchanged.
								String filePath = ((EditText) (((Dialog) dialog).findViewById(android.R.id.edit))).getText().toString();
								if (!AndroidUtils.isBlank(filePath)) {
									settingsManager.setAutoImportFile(filePath);
								}
							}
						});
				pathDialog.setTitle(StringIds.importPathTitle);
				attachStorageStateListener(pathDialog, this);
				dialog = pathDialog;
				break;
			}

			case DIALOG_ID_INFO:
				dialog = new AlertDialog.Builder(this).
						setNegativeButton(StringIds.ok, null).
						setMessage(StringIds.infoMessage).
						setTitle(StringIds.infoTitle).create();
				break;

			case DIALOG_ID_IMPORT_PROGRESS:
				// Without a live fragment this case returns null, so showDialog shows nothing.
				if (getActiveFragment() != null) {
					// The dialog is stored on the fragment so resultHandler can dismiss it when
					// the import ends.
					getActiveFragment().progressDialog = createProgressDialog(getString(StringIds.importProgressTitle), getString(StringIds.importProgressMessage));
					getActiveFragment().progressDialog.setCancelable(false);
					dialog = getActiveFragment().progressDialog;
				} else
					dialog = null;
				break;

			case DIALOG_ID_CLOUD_IMPORT_PROGRESS:
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setTitle(StringIds.cloudImportTitle);
				progressDialog.setMessage(getResources().getString(StringIds.cloudImportMessage));
				progressDialog.setCanceledOnTouchOutside(false);
				dialog = progressDialog;
				break;

			case DIALOG_ID_EXPORT_CLOUD_OPTIONS:
				// The dialog is kept in both exportOptionsDialog and cloudOptionsDialog. The show
				// listener below resets the fields on every show, because the cached dialog would
				// otherwise keep old input.
				dialog = exportOptionsDialog = createExportOptionsDialog();
				((Dialog) dialog).setCanceledOnTouchOutside(false);

				((Dialog) dialog).setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						final RadioButton rbFile = (RadioButton) ((Dialog) dialog).findViewById(ViewIds.fileRadio);
						final RadioButton rbCloud = (RadioButton) ((Dialog) dialog).findViewById(ViewIds.cloudRadio);
						final EditText etFilePath = (EditText) ((Dialog) dialog).findViewById(ViewIds.filePathText);
						final EditText etCloudId = (EditText) ((Dialog) dialog).findViewById(ViewIds.cloudIdText);
						final ImageView bFileBrowse = (ImageView) ((Dialog) dialog).findViewById(ViewIds.fileBrowseButton);

						// Here the switch sets the radios and both text fields, complementing the
						// browse button setup in createExportOptionsDialog.
						switch (settingsManager.getAutoImportSource()) {
						case 0:
							rbFile.setChecked(true);
							etFilePath.setEnabled(true);
							etCloudId.setEnabled(false);
							bFileBrowse.setEnabled(true);
							break;
						case 1:
							rbCloud.setChecked(true);
							etFilePath.setEnabled(false);
							etCloudId.setEnabled(true);
							bFileBrowse.setEnabled(false);
							break;
						}
						etFilePath.setText(settingsManager.getAutoImportFilePath(defaultFileName));
						etCloudId.setText(settingsManager.getCloudId());
					}
				});
				break;

			case DIALOG_ID_NIX_IMPORT_FILE_PATH: {
				String filePath = settingsManager.getAutoImportFilePath(defaultFileName);
				// Same as FILE_BROWSE_DIALOG, but it uses the stored path unchanged, passes true
				// as the fifth argument and shows a toast for a blank entry.
				pathDialog = AndroidUtils.createBrowseDialog(this, filePath, settingsManager.isServerSyncPending(), settingsManager.isDriverSafetyActive(), true,
						new DialogInterface.OnClickListener() {
							public synchronized void onClick(DialogInterface dialog, int id) {
								String filePath = ((EditText) (((Dialog) dialog).findViewById(android.R.id.edit))).getText().toString();
								if (!AndroidUtils.isBlank(filePath)) {
									settingsManager.setAutoImportFile(filePath);
								} else {
									Toast.makeText(
											ImportExportSettings.this,
											"Auto Import File cannot be empty!",
											Toast.LENGTH_LONG).show();
								}
							}
						});
				pathDialog.setTitle(StringIds.autoImportPathTitle);
				attachStorageStateListener(pathDialog, this);
				dialog = pathDialog;
				break;
			}

			case DIALOG_ID_SETTINGSSYNC:
				// The dialog is kept in syncProgressDialog so dismissDialogs can close it.
				dialog = syncProgressDialog = createProgressDialog(getString(StringIds.resetSettings), getString(StringIds.resetInProgress));
				syncProgressDialog.setCancelable(false);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;

			case DIALOG_ID_CLOUD_PROGRESS:
				// Uses the same spinner setup as the cloud import progress, with export text. The
				// request itself is started in onPrepareDialog.
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setTitle(StringIds.cloudExportTitle);
				progressDialog.setMessage(getResources().getString(StringIds.cloudExportMessage));
				progressDialog.setCanceledOnTouchOutside(false);
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Builds the dialog that exports the settings to the entered file path.
	 * @return the shown dialog, or null when it could not be built
	 */
	private Dialog createImportFileDialog() {
		try {
			// allowDirectories is true here, so the file browser may return a directory, which
			// then becomes the export path.
			Boolean allowDirectories = true;
			importDialog = new android.app.Dialog(this, StyleIds.wearDialog);
			importDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
			applyDialogLayout(importDialog);
			final LinearLayout linearLayout = (LinearLayout) importDialog.findViewById(ViewIds.pathLayout);
			linearLayout.setVisibility(View.VISIBLE);
			final TextView tv_Title = (TextView) importDialog.findViewById(ViewIds.dialogTitle);
			final EditText editText = (EditText) importDialog.findViewById(ViewIds.pathText);

			ScrollView scrollView = (ScrollView) importDialog.findViewById(ViewIds.scrollView);
			scrollView.setHorizontalScrollBarEnabled(false);
			scrollView.setVerticalScrollBarEnabled(false);

			editText.setHorizontallyScrolling(true);
			editText.setSingleLine(true);
			editText.setMaxLines(1);
			// TYPE_NULL keeps the soft keyboard away while the text stays selectable. The path is
			// changed through the browser.
			editText.setInputType(InputType.TYPE_NULL);
			editText.setTextIsSelectable(true);

			if (AndroidUtils.hasKeyNavigation()) {
				importDialog.findViewById(ViewIds.scrollView).requestFocus();
			}
			try {
				// A missing font asset only prints the error, and the default typeface stays.
				Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
				editText.setTypeface(typeFace);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			final ImageView browseIcon = (ImageView) importDialog.findViewById(ViewIds.browseIcon);

			final CircledImageView updateBtn = (CircledImageView) importDialog.findViewById(ViewIds.dialogOk);
			final CircledImageView cancelBtn = (CircledImageView) importDialog.findViewById(ViewIds.dialogCancel);

			if (browseIcon != null) {
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					browseIcon.setEnabled(false);
					browseIcon.setImageResource(DrawableIds.browseDisabled);
					Toast.makeText(getApplicationContext(), StringIds.storageNotMounted, Toast.LENGTH_LONG).show();
				} else {
					browseIcon.setEnabled(true);
					browseIcon.setImageResource(DrawableIds.browseEnabled);
				}
			}

			if (browseIcon != null) {
				browseIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AndroidFileBrowser.setSelectionListener(new AndroidFileBrowser.FileSelectionListener() {

							@Override
							public boolean onFileChosen(File file) {
								editText.setText(file.getAbsolutePath());
								editText.setSelection(editText.getText().length());
								return true;
							}

							@Override
							public boolean onDirectoryChosen(File directory, boolean shouldSave) {
								// A directory is accepted only when shouldSave is true; it then
								// fills the field, and the browser gets true back.
								if (allowDirectories == true) {
									if (shouldSave) {
										editText.setText(directory.getAbsolutePath());
										editText.setSelection(editText.getText().length());
									}
									return shouldSave;
								} else {
									return false;
								}
							}

						});
						AndroidFileBrowser.showTitleBar = settingsManager.isServerSyncPending();
						AndroidFileBrowser.transparentBackground = settingsManager.isDriverSafetyActive();
						AndroidFileBrowser.largeIcons = allowDirectories;
						startActivity(new Intent(getApplicationContext(), AndroidFileBrowser.class));
					}
				});
			}
			tv_Title.setText(StringIds.exportFileTitle);
			// The field starts at defaultFileName under external storage, for example
			// <storage>/Settings. This path is restored into the field after a failed folder
			// check.
			File importFilePath = new File(Environment.getExternalStorageDirectory(), defaultFileName);
			editText.setText(importFilePath.getAbsolutePath());
			editText.setSelection(editText.getText().length());

			updateBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PermissionRequester.requestStoragePermission(ImportExportSettings.this, true);
					// The dialog closes before the path is checked, so a blank path simply ends
					// the action.
					if (importDialog != null) {
						importDialog.dismiss();
					}
					String filePath = editText.getText().toString();
					if (AndroidUtils.isBlank(filePath))
						return;

					Log.d("", "defaultFileName  " + defaultFileName);
					File outFile = new File(filePath);
					// The text after the last '/' counts as a file name only if it contains a dot.
					// For /sdcard/backup/my.xml the folder /sdcard/backup/ is created and
					// defaultFileName becomes my.xml. For /sdcard/backup the whole path is created
					// as a folder, and writeSettingsFile appends defaultFileName to it. A path
					// without '/' uses the whole path as the name.
					String fileName = null;
					try {
						if (filePath.length() >= filePath.lastIndexOf("/") + 1) {
							fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
						}

					} catch (IndexOutOfBoundsException ex) {
						ex.printStackTrace();
					}
					if (fileName != null && fileName.trim().length() != 0 && fileName.contains(".")) {
						outFile = new File(filePath.substring(0, filePath.lastIndexOf("/") + 1));
					}
					outFile.mkdirs();
					// If the folder could not be created or written, the export is marked failed
					// and nothing is written.
					if (!outFile.exists() || !outFile.canWrite()) {
						if (getActiveFragment() != null) {
							getActiveFragment().exportSettings.setSummary(
									StringIds.exportFailed);
						}

						if (importFilePath != null && !AndroidUtils.isBlank(importFilePath.getAbsolutePath())) {
							editText.setText(importFilePath.getAbsolutePath());
						}
						editText.setSelection(editText.getText().length());
					} else {
						if (fileName != null && fileName.trim().length() != 0 && fileName.contains(".")) {
							defaultFileName = fileName; //to change the export file name
						}
						if (getActiveFragment() != null) {
							// When the file already exists, this returns true after opening the
							// overwrite dialog, and that dialog updates the summary again after
							// the choice.
							boolean ok = writeSettingsFile(filePath, false, importDialog);
							if (ok) {
								getActiveFragment().exportSettings.setSummary(
										StringIds.exportSuccess);
							} else {
								getActiveFragment().exportSettings.setSummary(
										StringIds.exportFailed);
							}
						}
					}
				}
			});

			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (importDialog != null) {
						importDialog.dismiss();
					}

				}
			});
			importDialog.setCancelable(true);
			importDialog.show();
			return importDialog;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the dialog that imports the settings from the entered file path.
	 * @return the shown dialog, or null when it could not be built
	 */
	private Dialog createExportFileDialog() {
		try {
			exportDialog = new android.app.Dialog(this, StyleIds.wearDialog);
			exportDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
			// allowDirectories is false here, so the browser refuses directories and only a file
			// can fill the import path.
			Boolean allowDirectories = false;
			applyDialogLayout(exportDialog);
			final LinearLayout linearLayout = (LinearLayout) exportDialog.findViewById(ViewIds.pathLayout);
			linearLayout.setVisibility(View.VISIBLE);
			final TextView tv_Title = (TextView) exportDialog.findViewById(ViewIds.dialogTitle);
			final EditText editText = (EditText) exportDialog.findViewById(ViewIds.pathText);
			final ImageView browseIcon = (ImageView) exportDialog.findViewById(ViewIds.browseIcon);

			editText.setHorizontallyScrolling(true);
			editText.setSingleLine(true);
			editText.setMaxLines(1);
			editText.setInputType(InputType.TYPE_NULL);
			editText.setTextIsSelectable(true);

			if (AndroidUtils.hasKeyNavigation()) {
				exportDialog.findViewById(ViewIds.scrollView).requestFocus();
			}
			try {
				Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
				editText.setTypeface(typeFace);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			final CircledImageView updateBtn = (CircledImageView) exportDialog.findViewById(ViewIds.dialogOk);
			final CircledImageView cancelBtn = (CircledImageView) exportDialog.findViewById(ViewIds.dialogCancel);

			if (browseIcon != null) {
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					browseIcon.setEnabled(false);
					browseIcon.setImageResource(DrawableIds.browseDisabled);
					Toast.makeText(getApplicationContext(), StringIds.storageNotMounted, Toast.LENGTH_LONG).show();
				} else {
					browseIcon.setEnabled(true);
					browseIcon.setImageResource(DrawableIds.browseEnabled);
				}
			}

			tv_Title.setText(StringIds.importFileTitle);
			File exportFilePath = new File(Environment.getExternalStorageDirectory(), defaultFileName);
			editText.setText(exportFilePath.getAbsolutePath());
			editText.setSelection(editText.getText().length());

			updateBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PermissionRequester.requestStoragePermission(ImportExportSettings.this, true);
					if (!AndroidUtils.isBlank(editText.getText().toString())) {
						// The path is stored before showDialog, because onPrepareDialog for
						// DIALOG_ID_IMPORT_PROGRESS starts the import thread that reads it.
						pendingImportPath = editText.getText().toString();
						editText.setSelection(editText.getText().length());
						showDialog(DIALOG_ID_IMPORT_PROGRESS);
					} else {
						// A blank path only sets the summary, and the progress dialog is not
						// opened.
						importPreference.setSummary(StringIds.importPathEmpty);
					}
					if (exportDialog != null) {
						exportDialog.dismiss();
					}
				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (exportDialog != null) {
						exportDialog.dismiss();
					}

				}
			});

			ScrollView scrollView = (ScrollView) exportDialog.findViewById(ViewIds.scrollView);
			scrollView.setHorizontalScrollBarEnabled(false);
			scrollView.setVerticalScrollBarEnabled(false);

			browseIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AndroidFileBrowser.setSelectionListener(new AndroidFileBrowser.FileSelectionListener() {

						@Override
						public boolean onFileChosen(File file) {
							editText.setText(file.getAbsolutePath());
							editText.setSelection(editText.getText().length());
							return true;
						}

						@Override
						public boolean onDirectoryChosen(File directory, boolean shouldSave) {
							if (allowDirectories == true) {
								if (shouldSave) {
									editText.setText(directory.getAbsolutePath());
									editText.setSelection(editText.getText().length());
								}
								return shouldSave;
							} else {
								return false;
							}
						}

					});
					AndroidFileBrowser.showTitleBar = settingsManager.isServerSyncPending();
					AndroidFileBrowser.transparentBackground = settingsManager.isDriverSafetyActive();
					AndroidFileBrowser.largeIcons = allowDirectories;
					startActivity(new Intent(getApplicationContext(), AndroidFileBrowser.class));
				}
			});
			exportDialog.setCancelable(true);
			exportDialog.show();
			return exportDialog;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs before each showing of a managed dialog and starts the background work for the progress
	 * dialogs. Each worker reports through a handler on the main thread.
	 */
	@Override
	protected synchronized void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_ID_IMPORT_PROGRESS:
				if (!AndroidUtils.isBlank(pendingImportPath)) {
					Thread thread = new Thread() {
						public synchronized void run() {
							// A null read result becomes FILE_NOT_FOUND and an empty one
							// FILE_IS_EMPTY. Other text is applied with requestActivation, and
							// onCompleteSettingsApply runs only on SUCCESS.
							String importUrl = AndroidUtils.readFileOrUrl(pendingImportPath);
							// Cleared right after reading, so the next import needs a freshly
							// entered path.
							pendingImportPath = "";
							if (importUrl != null) {
								if (!importUrl.equals("")) {
									ImportExportResult importResult = settingsManager.requestActivation(importUrl, false);
									if (importResult != null && importResult == ImportExportResult.SUCCESS) {
										settingsManager.onCompleteSettingsApply();
									}

									Message mesage = new Message();
									mesage.what = DIALOG_ID_IMPORT_PROGRESS;
									mesage.obj = importResult;
									// resultHandler sets the summary and dismisses the fragment's
									// progress dialog on the main thread.
									resultHandler.sendMessage(mesage);
									return;
								}
								Message mesage = new Message();
								mesage.what = DIALOG_ID_IMPORT_PROGRESS;
								mesage.obj = ImportExportResult.FILE_IS_EMPTY;
								resultHandler.sendMessage(mesage);
							} else {
								Message mesage = new Message();
								mesage.what = DIALOG_ID_IMPORT_PROGRESS;
								mesage.obj = ImportExportResult.FILE_NOT_FOUND;
								resultHandler.sendMessage(mesage);
							}
						}
					};
					thread.start();
				} else {
					// An empty pending path sets the importPathEmpty summary and starts no thread.
					importPreference.setSummary(StringIds.importPathEmpty);
				}
				break;
			case DIALOG_ID_CLOUD_IMPORT_PROGRESS: {
				// Same handling as in startCloudRequest: what 1 shows text in the cloud info
				// dialog, and what 2 closes this progress dialog.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message message) {
						super.handleMessage(message);
						try {
							switch (message.what) {
								case 1:
									dialogTitle = getResources().getString(StringIds.cloudInfoTitle);
									dialogMessage = (String) message.obj;
									showDialog(DIALOG_ID_CLOUD_INFO);
									break;
								case 2:
									if (dialog != null)
										dialog.dismiss();
									break;
								default:
									break;
							}
						} catch (Exception ex) {
							FileLogger.logError(ex);
						}
					}
				};
				// The download thread reads the shared cloudSettingsId and reports results through
				// resultHandler and this handler.
				Thread thread = new SettingsDownloadThread(this, handler);
				thread.start();
				break;
			}
			case DIALOG_ID_CLOUD_PROGRESS:
				// The cloud export starts only when the fragment's pendingCloudFetch flag is set.
				// The flag is then cleared so a later show does not start another request.
				if (getActiveFragment() != null && getActiveFragment().pendingCloudFetch) {
					startCloudRequest("", dialog);
					getActiveFragment().pendingCloudFetch = false;
				}
				break;
			case DIALOG_ID_SETTINGSSYNC: {

				final Handler handler = new Handler()
				{
					@Override
					public void handleMessage(Message message)
					{
						super.handleMessage(message);
						try
						{
							switch (message.what)
							{

								case 2:
									if (dialog != null)
										dialog.dismiss();
									// A reset always ends with what 2. obj carries
									// DIALOG_ID_RESET_FAILED only when the reset threw, and the
									// failure dialog then opens after the progress dialog closes.
									if (message.obj != null && (Integer) message.obj == DIALOG_ID_RESET_FAILED) {
										showDialog(DIALOG_ID_RESET_FAILED);
									}
									break;
								default:
									break;
							}
						} catch (Exception ex)

						{
							FileLogger.logError(ex);
						}

					}

				};

				Thread thread = new Thread(new Runnable()
				{
					@Override public void run()
					{
						Message message = new Message();
						message.what = 2;
						try
						{
							// Extra logging is turned off before the settings are cleared.
							FileLogger.extraLogging = false;
							// Clear, load defaults and apply run in this order. An exception at
							// any step skips the rest and marks the reset as failed.
							settingsManager.clearAllSettings();

							settingsManager.loadDefaultSettings();
							settingsManager.onCompleteSettingsApply();


						} catch (Exception ex)
						{
							FileLogger.logError(ex);
							message.obj = DIALOG_ID_RESET_FAILED;
						}
						finally
						{
							// Sent from finally so the progress dialog closes on success and on
							// failure.
							handler.sendMessage(message);
						}

					}

				});
				thread.start();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The field initializer runs when the activity is constructed on the main thread, so this
	 * Handler runs on the main looper. The file import thread and SettingsDownloadCallback both
	 * send their ImportExportResult here with what DIALOG_ID_IMPORT_PROGRESS.
	 */
	final Handler resultHandler = new Handler() {
		@Override
		public synchronized void handleMessage(Message mesage) {
			switch (mesage.what) {
				case DIALOG_ID_IMPORT_PROGRESS:
					try {
						// An obj that is not an ImportExportResult, including null, shows
						// importPathEmpty.
						if (mesage.obj != null && mesage.obj instanceof ImportExportResult) {
							ImportExportResult importExportResult = (ImportExportResult) mesage.obj;
							switch (importExportResult) {
								case SUCCESS:
									importPreference.setSummary(StringIds.importSuccess);
									break;
								case FILE_NOT_FOUND:
									importPreference.setSummary(StringIds.importFileNotFound);
									break;
								case FILE_IS_EMPTY:
									importPreference.setSummary(StringIds.importFileEmpty);
									break;
								default:
									// Other results show importFailed followed by the
									// getImportMessage text, both in the summary and in a short
									// toast.
									importPreference.setSummary(getString(StringIds.importFailed) + ": " + getImportMessage(ImportExportSettings.this, importExportResult));
									Toast.makeText(ImportExportSettings.this, getString(StringIds.importFailed) + ": " + getImportMessage(ImportExportSettings.this, importExportResult), Toast.LENGTH_SHORT).show();
									break;
							}
						} else {
							importPreference.setSummary(StringIds.importPathEmpty);
						}

					} catch (Exception ex) {
						FileLogger.logError(ex);
					} finally {
						// Closing the progress dialog in finally ends the import on every outcome,
						// even if updating the summary threw.
						if (getActiveFragment() != null) {
							if (getActiveFragment().progressDialog != null) {
								try {
									getActiveFragment().progressDialog.dismiss();
								} catch (Exception e) {
									FileLogger.logError(e);
								}
							}
						}
					}
					break;
				default:
					super.handleMessage(mesage);
			}
		}
	};

	/**
	 * Refreshes a browse dialog's icon each time the dialog is shown, so a storage change since it
	 * was built shows up. It expects the icon under android.R.id.text1 and changes nothing when
	 * that view is absent.
	 */
	public static void attachStorageStateListener(final AlertDialog dialog, final Context context) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			if (dialog != null) {
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface shownDialog) {
						ImageView browseIcon = (ImageView) dialog.findViewById(android.R.id.text1);
						if (browseIcon != null) {
							if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
								browseIcon.setEnabled(false);
								browseIcon.setImageResource(DrawableIds.browseDisabled);
								Toast.makeText(context.getApplicationContext(), StringIds.storageNotMounted, Toast.LENGTH_LONG).show();
							} else {
								browseIcon.setEnabled(true);
								browseIcon.setImageResource(DrawableIds.browseEnabled);
							}
						}
					}
				});
			}
		}
	}

	@Override
	protected synchronized void onStart() {
		super.onStart();
		// Dialogs left open are dismissed each time the activity starts, as they are in onStop.
		dismissDialogs();
		boolean disableImportExport = false;
		try {
			// The extra disableimportexport, compared with "true" ignoring case, disables both the
			// file import and file export entries. A failure reading the extras is ignored.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				String val = bundle.getString("disableimportexport");
				if (val != null && val.equalsIgnoreCase("true")) {
					disableImportExport = true;
				}
			}
		} catch (Exception ex) {
		}
		if (importPreference != null && getActiveFragment().exportSettings != null) {
			Environment.getExternalStorageState();
			if (disableImportExport) {
				importPreference.setEnabled(false);
				getActiveFragment().exportSettings.setEnabled(false);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		dismissDialogs();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		FileLogger.logEntering();
		// Settings are refreshed when focus is lost, except on lordalia.
		if (!hasFocus) {
			try {
				if (!settingsManager.getClass().getPackage().getName().contains("lordalia") && getActiveFragment() != null) {
					getActiveFragment().refreshSettings();
				}
			} catch (Exception ex) {
				FileLogger.logError(ex);
			}
		}
		FileLogger.logExiting();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getActiveFragment() != null) {
			// The preference screen is passed together with the intent that started the activity.
			AndroidUtils.highlightPreference(getActiveFragment(), getActiveFragment().preferenceScreen,
					getIntent());
			if (!settingsManager.getClass().getPackage().getName().contains("lordalia"))
				getActiveFragment().refreshSettings();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (getActiveFragment() != null) {
			// The new intent is passed directly, because getIntent still returns the starting
			// intent when setIntent is not called.
			AndroidUtils.highlightPreference(getActiveFragment(), getActiveFragment().preferenceScreen, intent);
		}
	}
}
