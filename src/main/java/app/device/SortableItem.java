package app.device;

import com.lordalia.LockState;

import java.io.Serializable;

/**
 * One installed app in the list sent to the server, ordered by label. flags holds LockState
 * masks; rank is the startup delay of a startup app.
 */
public class SortableItem implements Comparable<SortableItem>, Serializable {

    private static final long serialVersionUID = 1L;

    public final String label;
    public int flags;
    public final String packageName;
    public final boolean isSystem;
    public final String version;
    public final String launchClass;
    public final String icon;
    public int rank;

    public SortableItem(String label, int flags, String packageName, boolean isSystem, String version,
                        String launchClass, String icon) {
        this.label = label;
        this.flags = flags;
        this.packageName = packageName;
        this.isSystem = isSystem;
        this.version = version;
        this.launchClass = launchClass;
        this.icon = icon;
    }

    public void applyFlag(LockState state, boolean set) {
        flags = set ? flags | state.getMask() : flags & ~state.getMask();
    }

    public boolean hasFlag(LockState state) {
        return (flags & state.getMask()) != 0;
    }

    @Override
    public int compareTo(SortableItem other) {
        int byLabel = String.valueOf(label).compareToIgnoreCase(String.valueOf(other.label));
        return byLabel != 0 ? byLabel : String.valueOf(packageName).compareTo(String.valueOf(other.packageName));
    }
}
