/*
 * Holds two fixed integer layout identifiers, one for a summary view and one for a row view.
 */
package resources;

public final class ResourceIds {
    public static final int summaryLayoutId = 2131165898;
    public static final int rowLayoutId = 2131165899;
}
