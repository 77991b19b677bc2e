/*
 * Builds a worker pool and a scheduler pool from the properties of either the provider container
 * or the client container, chosen by side. Both pools use SoaThreadFactory threads and
 * SoaDiscardOldestPolicy for rejected tasks.
 */
package com.calvatro.soa.common.util;

import com.calvatro.soa.common.config.ProperitesContainer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SoaExecutors {
    public static ThreadPoolExecutor newCachedThreadPool(int side) {
        ProperitesContainer pc = getPropContainer(side);
        int coreSize = pc.getIntProperty("pool.size", 200);
        int maxSize = pc.getIntProperty("pool.maxSize", 300);
        long idleTime = pc.getLongProperty("pool.idleTime", 60L);
        int capacity = pc.getIntProperty("pool.queueSize", 300);
        // With this bounded queue, threads beyond pool.size start only once the queue is full.
        // With the defaults that means 200 threads, then 300 queued tasks, then up to 300 threads
        // before rejection.
        BlockingQueue<Runnable> eventQueue = new LinkedBlockingQueue<Runnable>(capacity);
        // ThreadPoolExecutor throws IllegalArgumentException when pool.maxSize is below one or
        // below pool.size, or when pool.idleTime is negative; a non-positive pool.queueSize has
        // already thrown above.
        return new ThreadPoolExecutor(coreSize, maxSize, idleTime, TimeUnit.SECONDS, eventQueue, new SoaThreadFactory(), new SoaDiscardOldestPolicy());
    }

    public static ScheduledThreadPoolExecutor newSchedulerThreadPool(int side) {
        ProperitesContainer pc = getPropContainer(side);
        int coreSize = pc.getIntProperty("schedulerPool.size", 5);
        int maxSize = pc.getIntProperty("schedulerPool.maxSize", 10);
        long idleTime = pc.getIntProperty("schedulerPool.idleTime", 60);
        ScheduledThreadPoolExecutor tpe = new ScheduledThreadPoolExecutor(coreSize, new SoaThreadFactory(), new SoaDiscardOldestPolicy());

        // setMaximumPoolSize throws IllegalArgumentException when schedulerPool.maxSize is below
        // schedulerPool.size.
        tpe.setMaximumPoolSize(maxSize);
        tpe.setKeepAliveTime(idleTime, TimeUnit.SECONDS);
        return tpe;
    }

    public static ProperitesContainer getPropContainer(int side) {
        ProperitesContainer pc = null;
        // Only 1 selects the provider properties; every other value, 0 or 2 alike, selects the
        // client properties.
        switch (side) {
            case 1:
                pc = ProperitesContainer.provider();
                break;
            default:
                pc = ProperitesContainer.client();
                break;
        }
        return pc;
    }
}
