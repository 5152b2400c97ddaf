package app.comparison;

import java.util.Comparator;

class Comparables {

    // Nulls sort before any non-null value.
    public static <T extends Comparable<?>> int compareNullable(T a, T b) {
        // Identity covers both-null and same-instance cases, returning 0 without calling
        // compareTo.
        if (a == b) {
            return 0;
        } else if (a == null) {
            return -1;
        } else if (b == null) {
            return 1;
        } else {
            // This cast is unchecked; mismatched types surface as a ClassCastException from
            // compareTo.
            @SuppressWarnings("unchecked")
            Comparable<T> aComparable = (Comparable<T>)a;
            return aComparable.compareTo(b);
        }
    }

    /**
     * Returns a comparator that orders values by their natural order.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Comparable<? super T>> Comparator<T> naturalOrder() {
        return (Comparator<T>) NaturalOrderComparator.instance;
    }
}
