package ak.im.utils;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

    public class DelayedItem implements Delayed {

        /**
         * Base of nanosecond timings, to avoid wrapping
         */
        private static final long startNanos = System.nanoTime();

        /**
         * Returns nanosecond time offset by start time
         * @return nanoseconds elapsed since the start time
         */
        final static long elapsedNanos() {
            return System.nanoTime() - startNanos;
        }

        /**
         * Sequence number to break ties FIFO
         */
        private static final AtomicLong sequence = new AtomicLong(0);

        private final Task item;
        private final long expireNanos;
        private final long sequenceNumber;
        /**
         * Creates a new {@code Delayed} with the given delay and value.
         * @param item the item
         * @param nanoTimes the time in nanoseconds from now to delay execution
         */
        public DelayedItem(Task item, long nanoTimes) {
            // expireNanos is an absolute offset from startNanos, so getDelay shrinks as time
            // passes without storing the creation time.
            this.expireNanos = elapsedNanos() + nanoTimes;
            this.item = item;
            this.sequenceNumber = sequence.getAndIncrement();
        }


        /**
         * Returns the remaining delay associated with this object, in the
         * given time unit.
         * @param unit the time unit
         * @return the remaining delay; zero or negative values indicate
         * that the delay has already elapsed
         */
        @Override
        public long getDelay(TimeUnit unit) {
            // Zero or negative once expired; a DelayQueue hands the item out only then.
            return unit.convert(expireNanos - elapsedNanos(), TimeUnit.NANOSECONDS);
        }

        /**
         * Returns the {@code value} object
         * @return the {@code value} object
         */
        public Task getItem() {
            return item;
        }

        /**
         * Implements {@link Comparable#compareTo(Object)}.
         * Compares based on delay time with sequence number to break ties FIFO.
         *
         * @param other the other delayed object.
         * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
         */
        @Override
        public int compareTo(Delayed other) {
            if (other == this)
            {
                return 0;
            }
            if (other instanceof DelayedItem) {
                DelayedItem x = (DelayedItem)other;
                // Compares stored expiry times rather than getDelay, so both sides use the same
                // instant. Equal expiry is ordered by creation sequence, so items due together
                // leave in FIFO order.
                long diff = expireNanos - x.expireNanos;
                if (diff < 0)
                {
                    return -1;
                }
                else if (diff > 0)
                {
                    return 1;
                }
                else if (sequenceNumber < x.sequenceNumber)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
            // Other Delayed types have no shared time base, so only their remaining delays are
            // compared.
            long diff = getDelay(TimeUnit.NANOSECONDS) - other.getDelay(TimeUnit.NANOSECONDS);
            return (diff == 0) ? 0 : ((diff < 0) ? -1 : 1);
        }
    }
