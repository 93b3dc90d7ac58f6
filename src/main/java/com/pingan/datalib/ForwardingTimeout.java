/*
 * Wraps an okio Timeout so that every deadline and timeout call lands on a replaceable delegate
 * rather than on this object's own state. The constructor and setDelegate both reject null, and
 * each override passes its arguments through unchanged and returns the delegate's own result.
 */
package com.pingan.datalib;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okio.Timeout;

/**
 * A {@link Timeout} that forwards every call to a delegate.
 */
public class ForwardingTimeout extends Timeout {
    //// ##########################################################################
    //// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< METHOD <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    //// ##########################################################################

    //// ##############################################################################
    //// if any Constructor {<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    public ForwardingTimeout(Timeout delegate) {
        // A delegate must be present from construction on, because every forwarded method
        // dereferences it without a check.
        if(delegate == null){
            throw new IllegalArgumentException("delegate == null");
        }
        this.delegate = delegate;
    }
    // } if any Constructor <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<


    //// ##############################################################################
    //// if any Getter && Setter {<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    public           Timeout         delegate;

    public final Timeout getDelegate(){ return delegate;}
    /**
     * Swaps the target while callers keep the same wrapper; returns this so swaps can be chained,
     * and rejects null like the constructor.
     */
    public final ForwardingTimeout setDelegate(Timeout t){
        if(t == null){
            throw new IllegalArgumentException("delegate == null");
        }
        this.delegate = t;
        return this;
    }
    //// ......  }>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>





    //// ##############################################################################
    //// if any Override Method {<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    @Override public Timeout timeout(long timeout, TimeUnit unit) {
        // Returns what the delegate returns, usually the delegate itself, so a chained call such
        // as timeout(5, SECONDS).deadlineNanoTime(...) continues on the delegate, not on this
        // wrapper.
        return delegate.timeout(timeout, unit);
    }

    /**
     * Reports only the delegate's deadline state; this object's inherited deadline fields are
     * never set by these overrides.
     */
    @Override public boolean hasDeadline() {
        return delegate.hasDeadline();
    }

    @Override public long deadlineNanoTime() {
        return delegate.deadlineNanoTime();
    }

    @Override public Timeout deadlineNanoTime(long deadlineNanos) {
        return delegate.deadlineNanoTime(deadlineNanos);
    }

    @Override public Timeout clearTimeout() {
        return delegate.clearTimeout();
    }

    @Override public Timeout clearDeadline() {
        return delegate.clearDeadline();
    }

    /**
     * Whether and when this throws is decided entirely by the delegate's deadline and interrupt
     * handling.
     */
    @Override public void throwIfReached() throws IOException {
        delegate.throwIfReached();
    }
    //// ......  }>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    //// ##########################################################################
    //// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< METHOD >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    //// ##########################################################################
}
