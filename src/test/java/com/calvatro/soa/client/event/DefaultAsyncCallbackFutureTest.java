/*
 * Tests the singleton async callback collector: the calling thread counts its outstanding
 * requests, pool threads report each result or failure keyed by that caller, and get blocks the
 * caller until every counted call has reported. It also checks that one failure makes isSuccess
 * false until clean, and that a completion reported after clean is not returned.
 */
package com.calvatro.soa.client.event;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.*;

class DefaultAsyncCallbackFutureTest {

    /**
     * Spins for up to ten seconds until the caller is parked in a timed wait, so the callbacks
     * fire only after get(60_000) is already blocking and the wake-up path is exercised.
     */
    private static void awaitWaiting(Thread caller) {
        long end = System.currentTimeMillis() + 10_000;
        while (caller.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
            Thread.onSpinWait();
        }
    }

    @Test
    void resultsCollectedPerCallerAndLastCompletionWakesIt() throws Exception {
        DefaultAsyncCallbackFuture future = DefaultAsyncCallbackFuture.getInstance();
        assertSame(future, DefaultAsyncCallbackFuture.getInstance());
        Thread caller = Thread.currentThread();
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // as the engine does: count each async request on the calling thread, report from the pool
            future.incInvokeCount();
            future.incInvokeCount();
            IllegalStateException failure = new IllegalStateException("down");
            pool.execute(() -> {
                awaitWaiting(caller);
                future.onComplete(caller, "find", "order-1");
                future.onFailed(caller, "save", failure);
            });
            long start = System.currentTimeMillis();
            Map<String, Object> results = future.get(60_000);
            // Returning well under the 60 s limit shows the last completion woke the caller rather
            // than the timeout.
            assertTrue(System.currentTimeMillis() - start < 30_000);
            assertEquals(Map.of("find", "order-1", "save", failure), results);

            // one failure marks the caller unsuccessful until its entries are cleaned
            future.incInvokeCount();
            pool.submit(() -> future.onFailed(caller, "find", failure)).get();
            assertFalse(future.isSuccess());
            future.clean();
            assertTrue(future.isSuccess());
            pool.submit(() -> future.onComplete(caller, "late", "ignored")).get();
            // Nothing is collected for the caller after clean, so get(1) yields null.
            assertNull(future.get(1));
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void callsFinishedBeforeGetAreReturnedAndTheirFailureStaysVisible() {
        DefaultAsyncCallbackFuture future = DefaultAsyncCallbackFuture.getInstance();
        IllegalStateException failure = new IllegalStateException("down");
        // Both callbacks finish before get is called, so get must return at once; the preemptive
        // ten-second limit turns a hang into a failure.
        Map<String, Object> results = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // The caller is read inside the lambda because assertTimeoutPreemptively runs it on a
            // separate thread, and results are keyed by that thread.
            Thread caller = Thread.currentThread();
            future.incInvokeCount();
            future.incInvokeCount();
            Thread callbacks = new Thread(() -> {
                future.onComplete(caller, "find", "order-1");
                future.onFailed(caller, "save", failure);
            });
            callbacks.start();
            callbacks.join();
            Map<String, Object> collected = future.get();
            assertFalse(future.isSuccess());
            return collected;
        });
        assertEquals(Map.of("find", "order-1", "save", failure), results);
    }
}
