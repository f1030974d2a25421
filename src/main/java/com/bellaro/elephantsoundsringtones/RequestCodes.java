/*
 * Counts up from zero in a process-wide AtomicInteger, so the first code is 1 and concurrent
 * callers get distinct codes.
 */
package com.bellaro.elephantsoundsringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that no two of them stand for the same one.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
