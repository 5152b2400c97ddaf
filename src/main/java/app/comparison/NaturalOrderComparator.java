/*
 * Singleton comparator that orders non-null values by their own compareTo and rejects a null
 * argument before any comparison is made.
 */
package app.comparison;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class NaturalOrderComparator implements Comparator<Comparable<Object>> {

    public static final NaturalOrderComparator instance = new NaturalOrderComparator();

    private NaturalOrderComparator() { }

    @Override
    @SuppressWarnings("unchecked")
	public int compare(Comparable<Object> left, Comparable<Object> right) {
        Intrinsics.checkNotNullParameter(left, "a");
        Intrinsics.checkNotNullParameter(right, "b");
        return left.compareTo(right);
    }

    @Override
    public final Comparator<Comparable<Object>> reversed() {
        // Reversing hands back the shared reverse-order singleton instead of wrapping this
        // comparator, so reversing twice gives back this same instance.
        return (Comparator<Comparable<Object>>) (Comparator<?>) ReverseOrderComparator.instance;
    }
}
