package search;

/**
 * One row of the settings search index: the "title\nsummary" text shown in the results, the
 * screen (activity class name) that owns the setting, and the preference key handed to that
 * screen so it can highlight the row.
 */
public class SearchEntry {
    public final String entryText;
    public final String extraValue;
    public final String activityClassName;

    public SearchEntry(String entryText, String key, String screenTitle) {
        this.entryText = entryText;
        this.extraValue = key;
        this.activityClassName = screenTitle;
    }
}
