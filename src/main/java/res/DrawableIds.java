package res;

/**
 * Drawables of com.lordalia.R used by the app through this holder; each names a resource in src/main/res.
 */
public final class DrawableIds {

    private DrawableIds() {
    }

    public static final int advancedSettingsIcon = com.lordalia.R.drawable.advancedSettingsIcon;
    public static final int arrowIcon = com.lordalia.R.drawable.arrowIcon;
    public static final int autoImportIcon = com.lordalia.R.drawable.autoImportIcon;
    public static final int backIcon = com.lordalia.R.drawable.backIcon;
    public static final int backPreferenceIcon = com.lordalia.R.drawable.backPreferenceIcon;
    public static final int browse = com.lordalia.R.drawable.browse;
    public static final int browseDisabled = com.lordalia.R.drawable.browseDisabled;
    public static final int browseEnabled = com.lordalia.R.drawable.browseEnabled;
    public static final int cloudBrowseDisabled = com.lordalia.R.drawable.cloudBrowseDisabled;
    public static final int cloudBrowseEnabled = com.lordalia.R.drawable.cloudBrowseEnabled;
    public static final int eighthTypeIcon = com.lordalia.R.drawable.eighthTypeIcon;
    public static final int emptyIcon = com.lordalia.R.drawable.emptyIcon;
    public static final int exportIcon = com.lordalia.R.drawable.exportIcon;
    public static final int fifthTypeIcon = com.lordalia.R.drawable.fifthTypeIcon;
    public static final int fileIcon = com.lordalia.R.drawable.fileIcon;
    public static final int firstTypeIcon = com.lordalia.R.drawable.firstTypeIcon;
    public static final int folderIcon = com.lordalia.R.drawable.folderIcon;
    public static final int fourthTypeIcon = com.lordalia.R.drawable.fourthTypeIcon;
    public static final int importIcon = com.lordalia.R.drawable.importIcon;
    public static final int inputBackground = com.lordalia.R.drawable.inputBackground;
    public static final int instructionLarge = com.lordalia.R.drawable.instructionLarge;
    public static final int instructionMedium = com.lordalia.R.drawable.instructionMedium;
    public static final int keyBackground = com.lordalia.R.drawable.keyBackground;
    public static final int largeConfirmIcon = com.lordalia.R.drawable.largeConfirmIcon;
    public static final int nixIcon = com.lordalia.R.drawable.nixIcon;
    public static final int screensaverDefault = com.lordalia.R.drawable.screensaverDefault;
    public static final int secondTypeIcon = com.lordalia.R.drawable.secondTypeIcon;
    public static final int seventhTypeIcon = com.lordalia.R.drawable.seventhTypeIcon;
    public static final int sixthTypeIcon = com.lordalia.R.drawable.sixthTypeIcon;
    public static final int sureLockIcon = com.lordalia.R.drawable.sureLockIcon;
    public static final int sureVideoIcon = com.lordalia.R.drawable.sureVideoIcon;
    public static final int thirdTypeIcon = com.lordalia.R.drawable.thirdTypeIcon;
    public static final int upFolderIcon = com.lordalia.R.drawable.upFolderIcon;
}
