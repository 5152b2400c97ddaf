/*
 * Maps path strings to MD5 hex digests and back. GetHash hashes a path string's bytes in the
 * default charset and caches the result in a static map. GetRelativePathByHash first searches that
 * cache for the digest. If it is not there, it walks the directory tree depth first, hashing each
 * path it visits, which also fills the cache. The map is not synchronized.
 */
package com.zallaren.elfconnector.Utils;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class DirectoryUtils
{
    /**
     * Cache from path string to its 32-character digest. It grows with every path hashed and is
     * never cleared.
     */
    static HashMap<String, String> hashMap = new HashMap<String, String>();
    /**
     * Each of the 16 digest bytes becomes two lowercase hex digits; for example, byte -1 masks to
     * 255 and becomes "ff". Returns null if MD5 cannot be computed.
     */
    public static String GetHash(String extfilesDir)
    {
        String hashval = hashMap.get(extfilesDir);
        if (hashval != null)
            return hashval;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(extfilesDir.getBytes());
            StringBuilder sb = new StringBuilder(array.length * 2);
            for (byte b : array)
                sb.append(String.format("%02x", b & 0xff));
            hashval = sb.toString();
            hashMap.put(extfilesDir, hashval);
            return hashval;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hashval;
    }

    /**
     * Returns the matching path, or "" when nothing in the cache or under extfilesDir hashes to
     * hashCode.
     */
    public static String GetRelativePathByHash(String hashCode, String extfilesDir)
    {
        if (hashMap.containsValue(hashCode))
        {
            for (Map.Entry<String, String> entry : hashMap.entrySet())
            {
                if (entry.getValue().equals(hashCode))
                {
                    return entry.getKey();
                }
            }
        }
        // Collapses doubled separators in one pass, so "a//b" becomes "a/b", and a doubled
        // backslash becomes a single one. The start directory's own hash is checked before its
        // children.
        String searchPath = extfilesDir.replace("//", "/").replace("\\\\", "\\");
        String curdir = "";
        if (hashCode.equals(GetHash(searchPath)))
        {
            curdir = searchPath;
            System.out.println("path: " + curdir);
            return curdir;
        }
        File file = new File(searchPath);
        // listFiles returns null for a non-directory or an unreadable directory; the method then
        // returns "".
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
            {
                if (f.isDirectory())
                {
                    if (hashCode.equals(GetHash(searchPath + "/" + f.getName())))
                    {
                        curdir = searchPath + "/" + f.getName();
                        return curdir;
                    }
                    else
                    {
                        curdir = GetRelativePathByHash(hashCode, searchPath + "/" + f.getName());
                        // An empty result from the recursive call means not found, so the loop
                        // moves on to the next sibling.
                        if (curdir != "")
                            return curdir;
                    }
                }
                else
                {
                    if (hashCode.equals(GetHash(searchPath + "/" + f.getName())))
                    {
                        curdir = searchPath + "/" + f.getName();
                        return curdir;
                    }
                }
            }
        return curdir;
    }


}
