package com.belvotor.laguexolengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on each call.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        // The first code is 1, and the count starts again in each process.
        return lastCode.incrementAndGet();
    }
}
