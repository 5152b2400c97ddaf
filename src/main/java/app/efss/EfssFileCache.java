package app.efss;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import files.FileEntry;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The file store's folder tree as the server sends it (a JSON array of entries with fileName,
 * fileSize, GUID, fileExtension, isFile, subItemsJsonArray, s3BaseUrl and isRecursive), and the
 * copies of its files kept in the EFSS folder. A sync asks the server again for the folders of
 * the tree and puts the answers in their places.
 */
public class EfssFileCache {

    private static final Gson gson = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(Field field) {
            if (field.getName().equals("guid")) {
                return "GUID";
            }
            return field.getName().equals("subItems") ? "subItemsJsonArray" : field.getName();
        }
    }).create();

    private ArrayList<FileEntry> files = new ArrayList<>();
    private final ArrayList<String> downloadIds = new ArrayList<>();
    private Map<String, FileEntry> fileMap = new HashMap<>();
    private String responseJson;

    /** Parses the tree; blank or unreadable JSON gives an empty tree. */
    public EfssFileCache(String json) {
        responseJson = json;
        if (!AndroidUtils.isBlank(json)) {
            try {
                ArrayList<FileEntry> parsed = gson.fromJson(json, new TypeToken<ArrayList<FileEntry>>() { }.getType());
                if (parsed != null) {
                    files = parsed;
                }
            } catch (Exception e) {
                FileLogger.logError(e);
            }
        }
    }

    public ArrayList<FileEntry> getFiles() {
        return files;
    }

    /** The folders to ask the server for, as collected by {@link #collectDownloadIds}. */
    public ArrayList<String> getDownloadIds() {
        return downloadIds;
    }

    /**
     * Collects the GUIDs of the folders of the tree. A recursive folder comes whole from the
     * server, so its subfolders are not listed on their own.
     */
    public void collectDownloadIds(ArrayList<FileEntry> entries) {
        if (entries == null) {
            return;
        }
        for (FileEntry entry : entries) {
            if (!entry.isFile()) {
                downloadIds.add(entry.getGuid());
                if (!entry.isRecursive()) {
                    collectDownloadIds(entry.getSubItems());
                }
            }
        }
    }

    /** The server's fresh folders, by GUID. */
    public void setFileMap(Map<String, FileEntry> fileMap) {
        this.fileMap = fileMap;
    }

    /** Puts each fresh folder in the place of the entry with its GUID, anywhere in the tree. */
    public void replaceWithFileMap(ArrayList<FileEntry> entries) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            FileEntry fresh = fileMap.get(entries.get(i).getGuid());
            if (fresh != null) {
                entries.set(i, fresh);
            } else if (!entries.get(i).isFile()) {
                replaceWithFileMap(entries.get(i).getSubItems());
            }
        }
    }

    public void setResponseJson(String responseJson) {
        this.responseJson = responseJson;
    }

    public String getResponseJson() {
        return responseJson;
    }

    /** Deletes the copies in the EFSS folder of files that are no longer in the tree. */
    public void deleteCachedFiles() {
        Set<String> kept = new HashSet<>();
        collectFileNames(files, kept);
        File[] cached = new File(FileUtils.getStoragePath(), "EFSS").listFiles();
        if (cached == null) {
            return;
        }
        for (File file : cached) {
            if (!kept.contains(file.getName())) {
                file.delete();
            }
        }
    }

    private static void collectFileNames(ArrayList<FileEntry> entries, Set<String> names) {
        if (entries == null) {
            return;
        }
        for (FileEntry entry : entries) {
            if (entry.isFile()) {
                names.add(entry.getGuid() + "." + entry.getFileExtension());
            } else {
                collectFileNames(entry.getSubItems(), names);
            }
        }
    }
}
