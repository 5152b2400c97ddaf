package cloudsync;

/**
 * One row of the cloud access history: the cloud id, when it was used and how (0 import, 1 export,
 * anything else auto import).
 */
public class CachedItem {
    public final String cloudId;
    public final String timeAt;
    public final int accessType;

    public CachedItem(String cloudId, String timeAt, int accessType) {
        this.cloudId = cloudId;
        this.timeAt = timeAt;
        this.accessType = accessType;
    }
}
