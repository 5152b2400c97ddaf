package res;

/**
 * Styles and themes of com.lordalia.R used by the app through this holder; each names a resource in src/main/res.
 */
public final class StyleIds {

    private StyleIds() {
    }

    public static final int alternateTheme = com.lordalia.R.style.alternateTheme;
    public static final int appTheme = com.lordalia.R.style.appTheme;
    public static final int defaultTheme = com.lordalia.R.style.defaultTheme;
    public static final int dialog = com.lordalia.R.style.dialog;
    public static final int dialog_theme = com.lordalia.R.style.dialog_theme;
    public static final int dialogTheme = com.lordalia.R.style.dialogTheme;
    public static final int exportOptionsDialog = com.lordalia.R.style.exportOptionsDialog;
    public static final int preferenceTheme = com.lordalia.R.style.preferenceTheme;
    public static final int progressDialog = com.lordalia.R.style.progressDialog;
    public static final int progressDialogTheme = com.lordalia.R.style.progressDialogTheme;
    public static final int timeoutDialog = com.lordalia.R.style.timeoutDialog;
    public static final int wearDialog = com.lordalia.R.style.wearDialog;
}
