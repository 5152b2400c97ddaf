package app.sequence;

import java.util.List;

import app.functions.Transformer;

/**
 * Static entry points that forward every call unchanged to SequenceOps.
 */
public final class SequenceUtilsKt extends SequenceOps {


    public static <T> Iterable<T> asIterable(Sequence<? extends T> sequence) {
        return
                SequenceOps.asIterable(sequence);
    }


    public static <T> Sequence<T> drop(Sequence<? extends T> sequence, int n) {
        return
                SequenceOps.drop(sequence, n);
    }

    /**
     * mask and marker are handed through untouched; their meaning lies in SequenceOps.
     */
    public static String joinToString(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transformer transform, int mask, Object marker) {
       return SequenceOps.joinToString(sequence, separator, prefix, postfix, limit, truncated, transform, mask, marker);
   }


    public static <T, R> Sequence<R> map(Sequence<? extends T> sequence, Transformer<? super T, ? extends R> transform) {
        return
                SequenceOps.map(sequence, transform);
    }

    public static <T> List<T> toList(Sequence<? extends T> sequence) {
        return SequenceOps.toList(sequence);
    }
}
