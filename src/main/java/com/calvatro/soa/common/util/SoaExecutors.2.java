package com.calvatro.soa.common.util;

import com.calvatro.soa.common.config.ProperitesContainer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 创建SOA使用的线程池
 */
public class SoaExecutors {

    /**
     * side 1 reads provider properties; any other value reads client properties.
     */
    public static ThreadPoolExecutor newCachedThreadPool(int side) {
        ProperitesContainer pc = getPropContainer(side);

        int coreSize = pc.getIntProperty("pool.size", 200);
        int maxSize = pc.getIntProperty("pool.maxSize", 300);
        long idleTime = pc.getLongProperty("pool.idleTime", 60L);
        // The queue is bounded, so extra threads beyond coreSize start only once these slots are
        // full.
        int capacity = pc.getIntProperty("pool.queueSize", 300);
        BlockingQueue<Runnable> eventQueue = new LinkedBlockingQueue<Runnable>(capacity);

        // Keep-alive is in seconds; with defaults 200 core, 300 max and 300 queued tasks fit
        // before rejection.
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(coreSize, maxSize, idleTime,
                TimeUnit.SECONDS, eventQueue, new SoaThreadFactory(), new SoaDiscardOldestPolicy());
        return tpe;
    }

    public static ScheduledThreadPoolExecutor newSchedulerThreadPool(int side) {
        ProperitesContainer pc = getPropContainer(side);

        int coreSize = pc.getIntProperty("schedulerPool.size", 5);
        int maxSize = pc.getIntProperty("schedulerPool.maxSize", 10);
        // maxSize and idleTime have no effect on a ScheduledThreadPoolExecutor, whose queue is
        // unbounded and only core threads run.
        long idleTime = pc.getIntProperty("schedulerPool.idleTime", 60);

        ScheduledThreadPoolExecutor tpe = new ScheduledThreadPoolExecutor(coreSize, new SoaThreadFactory(), new SoaDiscardOldestPolicy());
        tpe.setMaximumPoolSize(maxSize);
        tpe.setKeepAliveTime(idleTime, TimeUnit.SECONDS);
        return tpe;
    }

    public static ProperitesContainer getPropContainer(int side) {
        ProperitesContainer pc = null;
        switch (side) {
            case 1: // server
                pc = ProperitesContainer.provider();
                break;
            default: // client
                pc = ProperitesContainer.client();
                break;
        }
        return pc;
    }
}
