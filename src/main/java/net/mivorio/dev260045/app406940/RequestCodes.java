/*
 * One process-wide atomic counter gives out the codes, so concurrent callers each get a different
 * value.
 */
package net.mivorio.dev260045.app406940;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must not match an earlier one: a PendingIntent made with
 * flags 0 for an equal intent and code would come back with its old extras. The counter starts
 * from the clock, so codes from an earlier run of the process are not met again soon.
 */
public final class RequestCodes
{
    private static final AtomicInteger counter =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

    private RequestCodes() {
    }

    public static int next() {
        // The mask keeps codes non-negative: once the counter passes Integer.MAX_VALUE it reaches
        // 0x80000000, which masks to 0.
        return counter.incrementAndGet() & 0x7fffffff;
    }
}
