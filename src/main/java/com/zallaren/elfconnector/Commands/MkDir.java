/*
 * Creates the directory Name inside the folder identified by the hash Current, which is resolved
 * against Configuration.RootPath. Names that resolve outside that folder are refused. On success
 * it returns the folder's current contents, with the new directory's hash as the selection.
 */
package com.zallaren.elfconnector.Commands;

import com.zallaren.elfconnector.Configuration.Configuration;
import com.zallaren.elfconnector.Responses.ActionCompletedResponse;
import com.zallaren.elfconnector.Responses.ErrorResponse;
import com.zallaren.elfconnector.Responses.Response;
import com.zallaren.elfconnector.Utils.DirectoryUtils;
import com.zallaren.elfconnector.Utils.Folder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MkDir implements ICommand {

    public String Current;
    public String Name;

    public MkDir(String Current, String Name){
        this.Current = Current;
        this.Name = Name;
    }

    @Override
    public Response Execute() {

        String dirFullPath = DirectoryUtils.GetRelativePathByHash(Current, Configuration.RootPath);
        File mkdir = new File(dirFullPath+"/"+this.Name);
        // Compares canonical paths, so a Name such as "../x" resolves outside the folder and is
        // refused. An empty Name resolves to the folder itself and is refused as well.
        if (!isInside(new File(dirFullPath), mkdir)) {
            return new ErrorResponse("Invalid directory name");
        }
        // An existing directory counts as success; the error comes only when mkdir fails and
        // nothing is there as a directory.
        if (!mkdir.mkdir() && !mkdir.isDirectory()) {
            return new ErrorResponse("Unable to create directory");
        }

        Folder fld = new Folder(dirFullPath, -1);
        ActionCompletedResponse acr = new ActionCompletedResponse();
        acr.cwd = fld.Cwd;
        acr.cdc = fld.Contents;
        acr.tree = null;
        System.out.println("MKDIR#"+dirFullPath+"/"+Name+"0");
        acr.select = new ArrayList<String>();
        // The selection is the hash of the same joined path that was created.
        acr.select.add(DirectoryUtils.GetHash(dirFullPath+"/"+Name));
        return acr;
    }

    /**
     * Adds a trailing separator before the prefix test, so "/data/ab" is not taken as inside
     * "/data/a". If either path cannot be made canonical, the answer is false.
     */
    private static boolean isInside(File base, File child) {
        try {
            String basePath = base.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return childPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
