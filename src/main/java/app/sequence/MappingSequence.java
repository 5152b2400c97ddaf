package app.sequence;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

/**
 * A sequence that applies a transformer to each element of its source sequence.
 *
 * It has an underlying sequence as source.
 */
public final class MappingSequence<T, R> implements Sequence<R> {

    public MappingSequence(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transformer) {
        super();
        this.source = (Sequence<T>) sequence;
        this.transformer = (Function1<T, R>) transformer;
    }

    private final Sequence<T> source;
    private final Function1<T, R> transformer;

    /**
     * Each call starts a fresh source iterator, so the transformer runs again on every pass.
     */
    @Override
    public Iterator<R> iterator() {
        return new MappingSequence.MappingIterator();
    }

    public static final Sequence getSource(MappingSequence sequence) {
        return sequence.source;
    }

    public static final Function1 getTransformer(MappingSequence sequence) {
        return sequence.transformer;
    }


    /**
     * Stateless apart from the source iterator; an exception from the transformer propagates out
     * of next.
     */
    final class MappingIterator implements Iterator, KMappedMarker {
        private final Iterator iterator;

        /**
         * Transforms lazily, exactly once per element taken; hasNext never calls the transformer.
         */
        public Object next() {

                return MappingSequence.getTransformer(MappingSequence.this).invoke(this.iterator.next());

        }

         MappingIterator() {
             super();
             this.iterator = MappingSequence.getSource(MappingSequence.this).iterator();
        }

        public boolean hasNext() {
            return this.iterator.hasNext();
        }

        public void remove() {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
