package files;

import java.io.File;

/** File name helpers. */
public class FileNameUtils {

    /** The name of the file at the path without its last extension: "/a/b.apk" gives "b". */
    public static String getFileNameWithoutExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
