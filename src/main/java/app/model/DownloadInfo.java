package app.model;

public class DownloadInfo {
    private long itemId;
    private String fileName;
    private String filePath;
    private long size;

    public DownloadInfo(long id, String name, String path, long size) {
        itemId = id;
        fileName = name;
        filePath = path;
        this.size = size;
    }

    /**
     * This constructor leaves itemId at 0, so getItemId cannot tell it apart from an item whose id
     * really is 0.
     */
    public DownloadInfo(String name, String path, long size) {
        fileName = name;
        filePath = path;
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public long getItemId() {
        return itemId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
