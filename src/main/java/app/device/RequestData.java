/*
 * Plain holder of a key and a dictionary of string lists, queued by EventQueue.
 */
package app.device;

import java.util.Dictionary;
import java.util.List;

public class RequestData {
    public String key;
    public Dictionary<String, List<String>> entries;
}
