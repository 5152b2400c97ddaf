package storeutil;

import java.util.ArrayList;

/**
 * An ordered list of ids: app package names (app store) or file ids (file share).
 */
public class FileIdList extends ArrayList<String> {
}
