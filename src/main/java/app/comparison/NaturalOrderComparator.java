package app.comparison;

import java.util.Comparator;

import app.runtime.Preconditions2;

/**
 * A stateless singleton. Unlike Comparables.compareNullable, it rejects null arguments.
 */
final class NaturalOrderComparator implements Comparator<Comparable<Object>> {

    public static final NaturalOrderComparator instance = new NaturalOrderComparator();

    private NaturalOrderComparator() { }

    @Override
    @SuppressWarnings("unchecked")
	public int compare(Comparable<Object> left, Comparable<Object> right) {
        Preconditions2.checkNotNullParameter(left, "a");
        Preconditions2.checkNotNullParameter(right, "b");
        return left.compareTo(right);
    }

    /**
     * Returns the shared reverse singleton, so reversing twice gives back this same instance.
     */
    @Override
    public final Comparator<Comparable<Object>> reversed() {
        return (Comparator<Comparable<Object>>) (Comparator<?>) ReverseOrderComparator.instance;
    }
}
