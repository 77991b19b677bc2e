package com.calvatro.soa.common.util;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class SoaExecutorsTest {

    @Test
    void poolFromSettingsDiscardsOldestWhenFull() throws Exception {
        // The pool gets one thread and one queue slot, and the scheduler two core threads, from
        // these properties. Clearing them right after building shows they are read only at
        // construction.
        System.setProperty("pool.size", "1");
        System.setProperty("pool.maxSize", "1");
        System.setProperty("pool.queueSize", "1");
        System.setProperty("schedulerPool.size", "2");
        ThreadPoolExecutor pool;
        ScheduledThreadPoolExecutor scheduler;
        try {
            pool = SoaExecutors.newCachedThreadPool(-1);
            scheduler = SoaExecutors.newSchedulerThreadPool(1);
        } finally {
            for (String key : new String[]{"pool.size", "pool.maxSize", "pool.queueSize", "schedulerPool.size"}) {
                System.clearProperty(key);
            }
        }
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(2);
        List<String> ran = new CopyOnWriteArrayList<>();
        // Holds the only thread until release, so the next task has to wait in the queue.
        pool.execute(() -> {
            await(release);
            ran.add("running");
            done.countDown();
        });
        // Fills the single queue slot; it never runs.
        pool.execute(() -> ran.add("oldest"));
        // queue full, no thread to spare: the queued task is dropped for the new one
        pool.execute(() -> {
            ran.add("newest");
            done.countDown();
        });
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("running", "newest"), ran);
        // Daemon threads, so a pool left open does not keep the JVM alive.
        assertTrue(pool.getThreadFactory().newThread(() -> { }).isDaemon());
        pool.shutdown();
        // After shutdown the task is dropped without an exception; ran still holds two entries.
        pool.execute(() -> ran.add("after shutdown"));
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(2, ran.size());

        assertEquals(2, scheduler.getCorePoolSize());
        CountDownLatch tick = new CountDownLatch(1);
        scheduler.schedule(tick::countDown, 10, TimeUnit.MILLISECONDS);
        assertTrue(tick.await(5, TimeUnit.SECONDS));
        scheduler.shutdown();
    }

    @Test
    void abortPolicyThrowsAtSubmitter() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The same one-thread, one-slot shape built by hand, with SoaAbortPolicy in place of
        // dropping.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1), new SoaThreadFactory(), new SoaAbortPolicy());
        pool.execute(() -> await(release));
        pool.execute(() -> { });
        // The third task has no thread and no slot, so the submitter gets the exception, and its
        // message names the queue size.
        RejectedExecutionException e = assertThrows(RejectedExecutionException.class, () -> pool.execute(() -> { }));
        assertEquals("Soa engine request queue overflow, queue size:1", e.getMessage());
        release.countDown();
        pool.shutdown();
    }

    /**
     * Bounded at 5 s so a missed release cannot hang the test; the interrupt flag is restored.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
