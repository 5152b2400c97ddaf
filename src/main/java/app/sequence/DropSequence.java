package app.sequence;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.DropTakeSequence;
import kotlin.sequences.Sequence;
import kotlin.sequences.TakeSequence;

/**
 * A sequence that returns the values from the underlying [sequence], except the given [count] of elements
 * from the beginning.
 *
 * If there are less elements in the sequence, an empty sequence is returned.
 *
 * @param count The number of elements to drop from the beginning of the sequence.
 */
public final class DropSequence<T> implements Sequence<T>, DropTakeSequence<T> {

    /**
     * A negative count is rejected here, so every DropIterator starts with left >= 0.
     */
    public DropSequence(Sequence<? extends T> sequence, int count) {
      super();
      this.source = (Sequence<T>) sequence;
      this.count = count;
      boolean nonNegative = this.count >= 0;
      if (!nonNegative) {
         String message = "count must be non-negative, but was " + this.count + '.';
         throw new IllegalArgumentException(message.toString());
      }
   }

   private final Sequence<T> source;
    private final int count;

    @Override
    public Iterator<T> iterator() {
        return new DropIterator(this);
    }

    @Override
    public Sequence<T> drop(int n) {
        int total = this.count + n;
        return total < 0 ? new DropSequence<>(this, n) : new DropSequence<>(this.source, total);
    }

    @Override
    public Sequence<T> take(int n) {
        return new TakeSequence<>(this, n);
    }

    public static final int getCount(DropSequence sequence) {
        return sequence.count;
    }

    public static final Sequence getSource(DropSequence sequence) {
        return sequence.source;
    }

    /**
     * An iterator that drops the specified number of elements from the underlying [iterator] before returning any.
     */
    private final class DropIterator implements Iterator<T>, KMappedMarker {
        @Override
        public void remove() {

            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }

        private final Iterator<T> iterator;
        private int left;

        /**
         * Drops lazily on the first hasNext or next and stops early if the source runs out; later
         * calls find left at 0 and skip nothing.
         */
        private final void skip()  {
            while(true) {
                if (this.left > 0 && this.iterator.hasNext()) {
                    this.iterator.next();
                    --this.left;
                    continue;
                }

                return;
            }
        }

        @Override
        public boolean hasNext() {
            this.skip();
            return this.iterator.hasNext();
        }

        @Override
        public T next() {
            this.skip();
            return this.iterator.next();

        }

        /**
         * Each iterator takes a fresh source iterator, so every pass drops again from the start.
         */
        DropIterator(DropSequence<T> sequence) {
            this.iterator = DropSequence.getSource(sequence).iterator();
            this.left = DropSequence.getCount(sequence);
        }
    }
}
