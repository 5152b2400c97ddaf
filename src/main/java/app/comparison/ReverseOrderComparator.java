/*
 * Singleton comparator that gives the reverse of natural order by asking the right argument to
 * compare itself with the left, after rejecting null arguments.
 */
package app.comparison;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class ReverseOrderComparator implements Comparator<Comparable<Object>> {

    public static final ReverseOrderComparator instance = new ReverseOrderComparator();

    private ReverseOrderComparator() { }

    @Override
    @SuppressWarnings("unchecked")
	public int compare(Comparable<Object> left, Comparable<Object> right) {
        Intrinsics.checkNotNullParameter(left, "a");
        Intrinsics.checkNotNullParameter(right, "b");
        // Swapping the operands reverses the order; for 1 and 2, 2.compareTo(1) is positive, so 2
        // sorts before 1.
        return right.compareTo(left);
    }

    @Override
    public final Comparator<Comparable<Object>> reversed() {
        return (Comparator<Comparable<Object>>) (Comparator<?>) NaturalOrderComparator.instance;
    }
}
