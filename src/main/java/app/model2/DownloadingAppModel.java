package app.model2;

import app.util.AndroidUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson fills these fields straight from the short keys and bypasses the setters, so the getters
 * below repeat the null handling.
 */
public class DownloadingAppModel implements Serializable {
    /**
     * App Title
     */
    @SerializedName("b")
    private String appTitle;
    /**
     * App Package Name
     */
    @SerializedName("c")
    private String appPackage;
    /**
     * App Version Name
     */
    @SerializedName("d")
    private String appVersion;
    /**
     * Auto Install App Flag
     */
    @SerializedName("e")
    private boolean autoInstall;
    /**
     * App Platform Type
     */
    @SerializedName("f")
    private String platformType;
    /**
     * App Category
     */
    @SerializedName("g")
    private String appCategory;
    /**
     * App Description
     */
    @SerializedName("h")
    private String appDescription;
    /**
     * App Icon
     */
    @SerializedName("i")
    private String appIcon;
    /**
     * Application GUID
     */
    @SerializedName("j")
    private String guid;
    /**
     * App Size
     */
    @SerializedName("k")
    private String appSize;
    /**
     * App URL
     */
    @SerializedName("l")
    private String appUrl;
    /**
     * App Version Code
     */
    @SerializedName("m")
    private String appVersionCode;
    /**
     * Application local storage path on device
     */
    @SerializedName("o")
    private String localStoragePath;
    /**
     * Application Warning Flag for the current app
     */
    @SerializedName("p")
    private String warningFlag;
    /**
     * App Progress Action Flag
     */
    @SerializedName("q")
    private String actionProgressFlag;
    /**
     * Progress counter for the current app
     */
    @SerializedName("r")
    private int progressAmount;
    /**
     * App Order
     */
    @SerializedName("n")
    private int appOrder;

    public void setAppUrl(String string) {
        appUrl = string;
    }

    public void setAppVersion(String string) {
        this.appVersion = string;
    }

    /**
     * Null, empty, or the literal text "null" all become "0".
     */
    public void setAppVersionCode(String string) {
        if (AndroidUtils.isNullOrEmpty(string)) {
            string = "0";
        }
        this.appVersionCode = string.equals("null") ? "0" : string;
    }

    public void setWarningFlag(String string) {
        warningFlag = string;
    }

    public void setAutoInstall(boolean z) {
        autoInstall = z;
    }

    public void setGuid(String string) {
        this.guid = string;
    }

    public void setPlatformType(String string) {
        this.platformType = string;
    }

    public void setProgressAmount(int i) {
        this.progressAmount = i;
    }

    public String getActionProgressFlag() {
        return actionProgressFlag;
    }

    /**
     * Getters treat null and the text "null" alike and write the default back into the field.
     * Because of that, toString() shows raw values only until the matching getter has run.
     */
    public String getAppCategory() {
        if (appCategory == null || appCategory.equals("null")) {
            appCategory = "";
        }
        return this.appCategory;
    }

    public String getAppDescription() {
        if (appDescription == null || appDescription.equals("null")) {
            appDescription = "";
        }
        return appDescription;
    }

    public String getAppIcon() {
        return this.appIcon;
    }

    public String getLocalStoragePath() {
        return localStoragePath;
    }

    public String getAppPackage() {
        return this.appPackage;
    }

    /**
     * Unlike the text getters, a missing size defaults to "1", not "".
     */
    public String getAppSize() {
        if (appSize == null || appSize.equals("null")) {
            appSize = "1";
        }
        return appSize;
    }

    public String getAppTitle() {
        if (appTitle == null || appTitle.equals("null")) {
            this.appTitle = "";
        }
        return appTitle;
    }

    /**
     * Returns 0 when the key "n" was absent from the JSON.
     */
    public int getAppOrder() {
        return this.appOrder;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getAppVersion() {
        if (appVersion == null || appVersion.equals("null")) {
            appVersion = "";
        }
        return this.appVersion;
    }

    /**
     * Applies the same rule as setAppVersionCode, since Gson can store an empty or "null" value
     * without passing through the setter.
     */
    public String getAppVersionCode() {
        if (appVersionCode == null || appVersionCode.isEmpty() || appVersionCode.equals("null")) {
            appVersionCode = "0";
        }
        return this.appVersionCode;
    }

    public String getWarningFlag() {
        return this.warningFlag;
    }

    public boolean isAutoInstall() {
        return this.autoInstall;
    }

    public String getGuid() {
        return this.guid;
    }

    public String getPlatformType() {
        return this.platformType;
    }

    public int getProgressAmount() {
        return this.progressAmount;
    }

    public void setActionProgressFlag(String str) {
        this.actionProgressFlag = str;
    }

    public void setAppCategory(String str) {
        this.appCategory = str;
    }

    public void setAppDescription(String str) {
        this.appDescription = str;
    }

    public void setAppIcon(String str) {
        this.appIcon = str;
    }

    public void setLocalStoragePath(String str) {
        this.localStoragePath = str;
    }

    public void setAppPackage(String str) {
        this.appPackage = str;
    }

    public void setAppSize(String str) {
        this.appSize = str;
    }

    public void setAppTitle(String str) {
        this.appTitle = str;
    }

    public void setAppOrder(int i) {
        this.appOrder = i;
    }


    @Override
    public String toString() {
        return "DownloadingAppModel{" +
                "AppTitle='" + appTitle + '\'' +
                ", AppPackage='" + appPackage + '\'' +
                ", AppVersion='" + appVersion + '\'' +
                ", AutoInstallApp='" + autoInstall + '\'' +
                ", PlatformType='" + platformType + '\'' +
                ", AppCategory='" + appCategory + '\'' +
                ", AppDescription='" + appDescription + '\'' +
                ", AppIcon='" + appIcon + '\'' +
                ", GUID='" + guid + '\'' +
                ", AppSize='" + appSize + '\'' +
                ", AppURL='" + appUrl + '\'' +
                ", AppVersionCode='" + appVersionCode + '\'' +
                ", AppLocalStoragePath='" + localStoragePath + '\'' +
                ", AppWarningFlag='" + warningFlag + '\'' +
                ", appActionProgressFlag='" + actionProgressFlag + '\'' +
                ", progressAmount=" + progressAmount +
                '}';
    }
}
