package com.mivorio.dev540689.app529331;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so that no two PendingIntents of the app replace each other. */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
