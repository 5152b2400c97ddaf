/*
 * Read-only node of a file tree: files and folders share this type, with subItems holding the
 * children.
 */
package files;

import java.util.ArrayList;

public class FileEntry {

    private String fileName;
    private long fileSize;
    private String guid;
    private String fileExtension;
    private boolean isFile;
    private ArrayList<FileEntry> subItems;
    private String s3BaseUrl;
    private boolean isRecursive;

    public String getFileExtension(){
        return fileExtension;
    }

    public String getGuid() {
        return guid;
    }

    public ArrayList<FileEntry> getSubItems() {
        return this.subItems;
    }

    public boolean isFile(){
        return isFile;
    }

    public boolean isRecursive() {
        return isRecursive;
    }

    @Override
    public String toString() {
        // Renders as JSON-style text; subItems prints through ArrayList.toString, so children nest
        // as [{...}, {...}] and a null list prints null.
        return "{\"fileName\":\""+fileName+"\",\"fileSize\":"+fileSize+",\"GUID\":\""+guid+"\",\"fileExtension\":\""+fileExtension+"\",\"isFile\":"+isFile + ",\"subItemsJsonArray\":"+subItems+",\"s3BaseUrl\": \""+s3BaseUrl+"\",\"isRecursive\": "+isRecursive+"}";
    }

}
