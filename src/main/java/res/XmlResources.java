package res;

/**
 * Preference screens (XML resources) of com.lordalia.R used by the app through this holder; each names a resource in src/main/res.
 */
public final class XmlResources {

    private XmlResources() {
    }

    public static final int adminLoginSecurityPrefs = com.lordalia.R.xml.adminLoginSecurityPrefs;
    public static final int advImpExpPrefs = com.lordalia.R.xml.advImpExpPrefs;
    public static final int driverSafetyPreferences = com.lordalia.R.xml.driverSafetyPreferences;
    public static final int importExport = com.lordalia.R.xml.importExport;
    public static final int importExportLordalia = com.lordalia.R.xml.importExportLordalia;
    public static final int licenseKeyInfo = com.lordalia.R.xml.licenseKeyInfo;
    public static final int notifyOnExitPreferences = com.lordalia.R.xml.notifyOnExitPreferences;
    public static final int scheduledRebootPreferences = com.lordalia.R.xml.scheduledRebootPreferences;
    public static final int scheduledRestartPreferences = com.lordalia.R.xml.scheduledRestartPreferences;
    public static final int screensaverSettings = com.lordalia.R.xml.screensaverSettings;
}
