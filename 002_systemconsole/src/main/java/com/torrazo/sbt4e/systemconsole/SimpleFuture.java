package com.torrazo.sbt4e.systemconsole;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

/**
 * This class provides a simplified version of {@link java.util.concurrent.FutureTask}.
 * 
 * This implementation enhances {@link Future} by providing a push method which
 * is called while blocking on data.
 */
public class SimpleFuture<V> implements Future<V> {

    /** The actual future implementation */
    private final Sync sync;

    /** {@inheritDoc} */
    @Override
    public boolean isCancelled() {
        return sync.innerIsCancelled();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDone() {
        return sync.innerIsDone();
    }

    /** {@inheritDoc} */
    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        return sync.innerCancel(mayInterruptIfRunning);
    }

    /** {@inheritDoc} */
    @Override
    public V get() throws InterruptedException, ExecutionException {
        // Fast path: a completed future returns at once, without calling push().
        if (isDone()) {
            return sync.innerGet();
        }
        try {
            // The untimed get waits in slices of at most ten seconds or the push interval. The
            // TimeoutException from each slice is caught inside getInternal, so none reaches this
            // point.
            return getInternal(false, 0);
        } catch (final TimeoutException e) {
            // will not happen here
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public V get(final long timeout, final TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        if (isDone()) {
            return sync.innerGet();
        }
        // The deadline is an absolute System.nanoTime value; e.g. a 5 s timeout taken at t gives
        // end = t + 5,000,000,000 ns. It is compared by subtraction, which tolerates nanoTime
        // wraparound.
        return getInternal(true, System.nanoTime() + unit.toNanos(timeout));
    }

    // Helper method for get and get with timeout
    private V getInternal(final boolean timeout, final long end)
            throws InterruptedException, ExecutionException, TimeoutException {

        // Get the push interval
        final long pushInterval = getPushInterval();

        // Loop until we throw or return
        for (;;) {
            // Push to remote
            push();
            final long wait;

            // Interval to the end of time
            if (timeout) {
                final long remaining = end - System.nanoTime();
                // Clamped at 0, so a deadline that has passed gives a zero-length, non-blocking
                // final check instead of a negative wait.
                wait = Math.max(remaining, 0);
            } else {
                wait = TEN_SECONDS;
            }

            // Wait shortest between push interval and remaining time
            final long shortestWait = Math.min(wait, pushInterval);
            try {
                return sync.innerGet(shortestWait);
            } catch (final TimeoutException e) {
                if (timeout) {
                    // Throw timeout exception when timed out
                    final long timeoutRemaining = end - System.nanoTime();
                    // Only a deadline that has actually passed ends the call. A slice cut short by
                    // the push interval loops and pushes again.
                    if (timeoutRemaining < 0) {
                        throw e;
                    }
                }
            }
        }
    }

    /** 10 seconds in nano seconds */
    private static final long TEN_SECONDS = TimeUnit.SECONDS.toNanos(10);

    /** Get the push interval in nano seconds */
    protected long getPushInterval() {
        // Subclasses shorten this to call push() more often while a caller blocks in get.
        return TEN_SECONDS;
    }

    /** Push due time to remote system */
    protected void push() {
    }

    /** Called when the future is set or cancelled */
    protected void done() {
    }

    /** Create a new future without a result */
    public SimpleFuture() {
        sync = new Sync();
    }

    /** Create a new future with a given result */
    public SimpleFuture(final V result) {
        // A future built with a result is already done.
        sync = new Sync();
        set(result);
    }

    /** Try to set the value of the future */
    public boolean set(final V v) {
        // Only the first set, setException or cancel takes effect; later calls return false and
        // change nothing.
        return sync.innerSet(v, null);
    }

    /** Try to set the exception of the future */
    public boolean setException(final Throwable t) {
        return sync.innerSet(null, t);
    }

    /**
     * Synchronization control for SimpleFuture.
     * 
     * Note that this must be a non-static inner class in order to invoke the
     * protected {@link SimpleFuture#done} method. For clarity, all inner class
     * support methods are same as outer, prefixed with "inner".
     * 
     * Uses AQS sync state to represent run status
     */
    private final class Sync extends AbstractQueuedSynchronizer {

        /** Result is being set */
        private static final int READY = 1 << 0;
        /** Run finished */
        private static final int DONE = 1 << 1;
        /** Canceled */
        private static final int CANCELLED = 1 << 2;
        /** State value representing that task is ran or cancelled */
        private static final int DONECANCELLED = DONE | CANCELLED;

        /** The result to return from get() */
        private V result;
        /** The exception to throw from get() */
        private Throwable exception;

        boolean innerIsCancelled() {
            return (getState() & CANCELLED) != 0;
        }

        boolean innerIsDone() {
            return (getState() & DONECANCELLED) != 0;
        }

        @Override
        protected int tryAcquireShared(final int ignore) {
            // READY alone does not count as done, so get() keeps blocking while the result is
            // still being written.
            return innerIsDone() ? 1 : -1;
        }

        @Override
        protected boolean tryReleaseShared(final int ignore) {
            // Always succeeds, so releaseShared wakes every waiting get().
            return true;
        }

        V innerGet() throws InterruptedException, ExecutionException {
            acquireSharedInterruptibly(0);
            if ((getState() & CANCELLED) != 0) {
                throw new CancellationException();
            }
            if (exception != null) {
                throw new ExecutionException(exception);
            }
            return result;
        }

        V innerGet(final long nanosTimeout) throws InterruptedException,
        ExecutionException, TimeoutException {
            if (!tryAcquireSharedNanos(0, nanosTimeout)) {
                throw new TimeoutException();
            }
            if ((getState() & CANCELLED) != 0) {
                throw new CancellationException();
            }
            if (exception != null) {
                throw new ExecutionException(exception);
            }
            return result;
        }

        boolean innerSet(final V v, final Throwable t) {
            // The CAS from 0 claims the only transition. A competing set or cancel sees a non-zero
            // state and fails.
            if (compareAndSetState(0, READY)) {
                result = v;
                exception = t;
                // DONE is written after the fields; the volatile state write publishes result and
                // exception to threads that then read the state.
                setState(DONE); // Ensure visibility of result
                releaseShared(0);
                // done() runs on the completing thread, after the waiters have been released.
                done();
                return true;
            }
            return false;
        }

        boolean innerCancel(final boolean mayInterruptIfRunning) {
            // Cancellation succeeds only from the initial state 0, never after a set.
            if (compareAndSetState(0, CANCELLED)) {
                releaseShared(0);
                done();
                return true;
            }
            return false;
        }
    }
}
