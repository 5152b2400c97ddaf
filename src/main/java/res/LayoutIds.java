package res;

/**
 * Layouts of com.lordalia.R used by the app through this holder; each names a resource in src/main/res.
 */
public final class LayoutIds {

    private LayoutIds() {
    }

    public static final int alert_dialog_lordalia = com.lordalia.R.layout.alert_dialog_lordalia;
    public static final int alert_dialog_lordalia_round = com.lordalia.R.layout.alert_dialog_lordalia_round;
    public static final int alert_dialog_surelock = com.lordalia.R.layout.alert_dialog_surelock;
    public static final int alert_dialog_surelock_round = com.lordalia.R.layout.alert_dialog_surelock_round;
    public static final int authorizationPrompt = com.lordalia.R.layout.authorizationPrompt;
    public static final int autoImportInProgress = com.lordalia.R.layout.autoImportInProgress;
    public static final int clearAutomaticUpdateHelp = com.lordalia.R.layout.clearAutomaticUpdateHelp;
    public static final int cloudHistoryItem = com.lordalia.R.layout.cloudHistoryItem;
    public static final int cloudQrCodeGenerator = com.lordalia.R.layout.cloudQrCodeGenerator;
    public static final int confirmDialog = com.lordalia.R.layout.confirmDialog;
    public static final int defaultLayout = com.lordalia.R.layout.defaultLayout;
    public static final int dialogLordaliaRound = com.lordalia.R.layout.dialogLordaliaRound;
    public static final int dialogLordaliaSquare = com.lordalia.R.layout.dialogLordaliaSquare;
    public static final int dialogSurelockWear = com.lordalia.R.layout.dialogSurelockWear;
    public static final int driverSafetyOverlay = com.lordalia.R.layout.driverSafetyOverlay;
    public static final int enterpriseDialog = com.lordalia.R.layout.enterpriseDialog;
    public static final int errorDialog = com.lordalia.R.layout.errorDialog;
    public static final int exit_in_progress = com.lordalia.R.layout.exit_in_progress;
    public static final int export_cloud_settings_lordalia = com.lordalia.R.layout.export_cloud_settings_lordalia;
    public static final int export_cloud_settings_surelock = com.lordalia.R.layout.export_cloud_settings_surelock;
    public static final int export_logs = com.lordalia.R.layout.export_logs;
    public static final int exportOptions = com.lordalia.R.layout.exportOptions;
    public static final int fileBrowser = com.lordalia.R.layout.fileBrowser;
    public static final int generic_overlay = com.lordalia.R.layout.generic_overlay;
    public static final int importexportcloudasync_lordalia = com.lordalia.R.layout.importexportcloudasync_lordalia;
    public static final int importexportcloudasync_surelockwear = com.lordalia.R.layout.importexportcloudasync_surelockwear;
    public static final int instructionsLayout = com.lordalia.R.layout.instructionsLayout;
    public static final int keyboardLayout = com.lordalia.R.layout.keyboardLayout;
    public static final int licensewebactivationstart_lordalia = com.lordalia.R.layout.licensewebactivationstart_lordalia;
    public static final int licensewebactivationstart_lordalia_28mm = com.lordalia.R.layout.licensewebactivationstart_lordalia_28mm;
    public static final int licensewebactivationstart_surelockwear = com.lordalia.R.layout.licensewebactivationstart_surelockwear;
    public static final int licensewebactivationstart_surelockwear_28mm = com.lordalia.R.layout.licensewebactivationstart_surelockwear_28mm;
    public static final int listPreferenceDialog = com.lordalia.R.layout.listPreferenceDialog;
    public static final int listPreferenceItem = com.lordalia.R.layout.listPreferenceItem;
    public static final int lordaliaLayout = com.lordalia.R.layout.lordaliaLayout;
    public static final int main = com.lordalia.R.layout.main;
    public static final int messageDialog = com.lordalia.R.layout.messageDialog;
    public static final int nixInfo = com.lordalia.R.layout.nixInfo;
    public static final int overwriteLordalia = com.lordalia.R.layout.overwriteLordalia;
    public static final int overwriteSurelockWear = com.lordalia.R.layout.overwriteSurelockWear;
    public static final int preferenceActivityWithToolbar = com.lordalia.R.layout.preferenceActivityWithToolbar;
    public static final int preferenceIdDialog = com.lordalia.R.layout.preferenceIdDialog;
    public static final int preferenceIdDialogRound = com.lordalia.R.layout.preferenceIdDialogRound;
    public static final int progress_dialog_lordalia = com.lordalia.R.layout.progress_dialog_lordalia;
    public static final int progress_dialog_surelock = com.lordalia.R.layout.progress_dialog_surelock;
    public static final int progressDialog = com.lordalia.R.layout.progressDialog;
    public static final int progressLordalia = com.lordalia.R.layout.progressLordalia;
    public static final int progressSurelockWear = com.lordalia.R.layout.progressSurelockWear;
    public static final int purchaseLayout = com.lordalia.R.layout.purchaseLayout;
    public static final int rateDialogLayout = com.lordalia.R.layout.rateDialogLayout;
    public static final int resultDialog = com.lordalia.R.layout.resultDialog;
    public static final int roundKeyboardLayout = com.lordalia.R.layout.roundKeyboardLayout;
    public static final int samsungProductsInfo = com.lordalia.R.layout.samsungProductsInfo;
    public static final int scheduledRestartTimeDialog = com.lordalia.R.layout.scheduledRestartTimeDialog;
    public static final int screensaverActivity = com.lordalia.R.layout.screensaverActivity;
    public static final int searchActivity = com.lordalia.R.layout.searchActivity;
    public static final int searchResultItem = com.lordalia.R.layout.searchResultItem;
    public static final int spinnerItem = com.lordalia.R.layout.spinnerItem;
    public static final int subscriberDetail = com.lordalia.R.layout.subscriberDetail;
    public static final int sureFoxInfo = com.lordalia.R.layout.sureFoxInfo;
    public static final int thresholdDialog = com.lordalia.R.layout.thresholdDialog;
    public static final int thresholdTimeDialog = com.lordalia.R.layout.thresholdTimeDialog;
    public static final int timeoutDialog = com.lordalia.R.layout.timeoutDialog;
    public static final int timePickerDialog = com.lordalia.R.layout.timePickerDialog;
    public static final int wear_progressdialog_lordalia = com.lordalia.R.layout.wear_progressdialog_lordalia;
    public static final int wear_progressdialog_surelockwear = com.lordalia.R.layout.wear_progressdialog_surelockwear;
}
