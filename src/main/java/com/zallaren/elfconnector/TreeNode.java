/*
 * Builds a tree of readable subdirectories down to a depth limit. Each node holds a name, a hash
 * of its absolute path, and read and write flags that are set to true.
 */
package com.zallaren.elfconnector;

import com.zallaren.elfconnector.Utils.DirectoryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    public String name;
    public String hash;
    public boolean read;
    public boolean write;
    public List<TreeNode> dirs;

    public void FillTree(File dir, String root, int maxdrill) {

        this.name = dir.getName();
        // The filesystem root has an empty name, so it is shown as "/".
        if (this.name == null || this.name.length() == 0) {
            this.name = "/";
        }
        this.hash = DirectoryUtils.GetHash(dir.getAbsolutePath());
        this.write = true;
        this.read = true;

        // The limit is reduced before children are considered. With 2, the node gets one level of
        // subdirectories, and those get empty lists; with 1, dirs is empty.
        maxdrill--;

        List<TreeNode> children = new ArrayList<TreeNode>();
        // listFiles returns null for a file that cannot be listed, which leaves dirs empty.
        File[] fList = dir.listFiles();
        if(fList != null) {
            for (File file : fList) {
                if (file.exists() && (file.canRead())) {
                    if (maxdrill > 0) {
                        if (file.isDirectory()) {
                            TreeNode tn = new TreeNode();
                            children.add(tn);
                            tn.FillTree(file, root, maxdrill);
                        }
                    }
                }
            }
        }
        this.dirs = children;
    }
}
