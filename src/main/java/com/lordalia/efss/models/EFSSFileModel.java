/*
 * Holds one EFSS entry, either a file or a folder, built from a server JSON object or restored
 * from a Parcel. A folder keeps its children as a raw JSONArray, and models for them are built
 * only when callers need them, as during download queueing or navigation. fileState and selected
 * are set by callers rather than read from JSON. writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package com.lordalia.efss.models;

import android.os.Parcel;
import android.os.Parcelable;

import app.efss.EfssConstants;
import app.efss.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EFSSFileModel implements Parcelable {

    /**
     * Parcelable factory that rebuilds models through the private Parcel constructor.
     */
    public static final Creator<EFSSFileModel> CREATOR = new Creator<EFSSFileModel>() {
        @Override
        public EFSSFileModel createFromParcel(Parcel in) {
            return new EFSSFileModel(in);
        }

        @Override
        public EFSSFileModel[] newArray(int size) {
            return new EFSSFileModel[size];
        }
    };
    private String fileName;

    private long fileSize;

    /**
     * The JSON constructor sets this to the storage path plus "/EFSS", for nested entries as well.
     */
    private String destinationPath;

    /**
     * Filled from the "GUID" key; together with fileExtension it names the file on disk.
     */
    private String fileId;

    /**
     * Read only for files, so it stays null for folders built from JSON.
     */
    private String fileExtension;

    private boolean isFile;

    /**
     * Null until a caller sets it; writeToParcel depends on it being set.
     */
    private EfssConstants.DownloadState fileState;

    private String downloadUrl;

    private int progressAmount;

    private boolean autoDownload;

    private boolean isOnlyOpenFromCV;

    /**
     * Child entries of a folder as raw JSON; null when the key is absent.
     */
    private JSONArray subItems;

    /**
     * Filled from the "s3BaseUrl" key.
     */
    private String downloadBaseUrl;

    /**
     * UI selection flag; it is not written to the Parcel, so a restored model starts unselected.
     */
    private boolean selected;

    private boolean isRecursive;


    public EFSSFileModel() {
    }

    // Parcel constructor, read from in.
    private EFSSFileModel(Parcel in) {
        fileName = in.readString();
        fileSize = in.readLong();
        destinationPath = in.readString();
        fileId = in.readString();
        fileExtension = in.readString();
        isFile = in.readByte() != 0;
        // Reads back the enum text written by writeToParcel; valueOf throws on text that names no
        // constant.
        fileState = EfssConstants.DownloadState.valueOf(in.readString());
        progressAmount = in.readInt();
        autoDownload = in.readByte() != 0;
        isOnlyOpenFromCV = in.readByte() != 0;
        try {
            // A string that does not parse as a JSON array is logged, and subItems stays null.
            subItems = new JSONArray(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        downloadBaseUrl = in.readString();
        isRecursive = in.readByte() != 0;
        downloadUrl = in.readString();
    }

    /**
     * Required keys are read in order inside one try, so the first missing or malformed one stops
     * parsing and leaves the later fields at their defaults. Only subItemsJsonArray is optional:
     * its absence is logged and parsing continues.
     */
    public EFSSFileModel(JSONObject jsonObject) {
        try {
            fileName = jsonObject.getString("fileName");
            isFile = jsonObject.getBoolean("isFile");
            // The size is read as a string and parsed into a long.
            fileSize = Long.valueOf(jsonObject.getString("fileSize"));
            destinationPath = FileUtils.getStoragePath() + "/EFSS";
            fileId = jsonObject.getString("GUID");
            // isFile is read before this point, because the extension is only looked up for files.
            if (isFile()) {
                fileExtension = jsonObject.getString("fileExtension");
            }
            try {
                subItems = jsonObject.getJSONArray("subItemsJsonArray");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            downloadBaseUrl = jsonObject.getString("s3BaseUrl");
            isRecursive = jsonObject.getBoolean("isRecursive");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDownloadBaseUrl() {
        return downloadBaseUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * No file descriptors are held, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public EfssConstants.DownloadState getFileState() {
        return fileState;
    }

    public int getProgressAmount() {
        return progressAmount;
    }

    public JSONArray getSubItems() {
        return subItems;
    }

    public boolean isFile() {
        return isFile;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDownloadBaseUrl(String downloadBaseUrl) {
        this.downloadBaseUrl = downloadBaseUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDestinationPath(String fileDestinationPath) {
        this.destinationPath = fileDestinationPath;
    }

    public void setFileExtension(String extension) {
        this.fileExtension = extension;
    }

    public void setFileId(String guid) {
        this.fileId = guid;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileState(EfssConstants.DownloadState fileState) {
        this.fileState = fileState;
    }

    public void setProgressAmount(int progressAmount) {
        this.progressAmount = progressAmount;
    }

    @Override
    public String toString() {
        return "EFSSFileModel{" +
                "fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", fileDestinationPath='" + destinationPath + '\'' +
                ", fileID='" + fileId + '\'' +
                ", fileExtension='" + fileExtension + '\'' +
                ", isFile=" + isFile +
                ", fileState=" + fileState +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", progressAmount=" + progressAmount +
                ", autoDownload=" + autoDownload +
                ", isOnlyOpenFromCV=" + isOnlyOpenFromCV +
                ", subItemsJsonArray=" + subItems +
                ", downloadBaseUrl='" + downloadBaseUrl + '\'' +
                ", selected=" + selected +
                ", isRecursive=" + isRecursive +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // fileState must be non-null before writing, since toString() is called on it; the JSON
        // constructor does not set it. A missing subItems is written as "null", which the Parcel
        // constructor reads back as null. Any change in field order must be matched in the Parcel
        // constructor.
        dest.writeString(fileName);
        dest.writeLong(fileSize);
        dest.writeString(destinationPath);
        dest.writeString(fileId);
        dest.writeString(fileExtension);
        dest.writeByte((byte) (isFile ? 1 : 0));
        dest.writeString(fileState.toString());
        dest.writeInt(progressAmount);
        dest.writeByte((byte) (autoDownload ? 1 : 0));
        dest.writeByte((byte) (isOnlyOpenFromCV ? 1 : 0));
        dest.writeString(String.valueOf(subItems));
        dest.writeString(downloadBaseUrl);
        dest.writeByte((byte) (isRecursive ? 1 : 0));
        // downloadUrl is written last and read last.
        dest.writeString(downloadUrl);
    }
}
