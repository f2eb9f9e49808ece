/*
 * Hands out request codes from one atomic counter starting at 1, so callers on any thread get
 * distinct values.
 */
package com.ZALRERIA.DJdonal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new, so that two never collapse into one.
 */
final class PendingIntentIds {

    private static final AtomicInteger last = new AtomicInteger();

    private PendingIntentIds() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
