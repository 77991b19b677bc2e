package com.calvatro.soa.common.util;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoaDiscardOldestPolicy implements RejectedExecutionHandler {

    private Logger logger = LoggerFactory.getLogger(SoaDiscardOldestPolicy.class);

    /**
     * Drops the oldest queued task and retries the new one, so the newest work wins when the
     * queue overflows. After shutdown the new task is silently dropped.
     */
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        if (executor.isShutdown()) {
            return;
        }
        // poll returns null when the queue is already empty; the log then shows null.
        Runnable discarded = executor.getQueue().poll();
        logger.warn("Soa engine request queue overflow, queue size:" + executor.getQueue().size()
                + ", discard oldest task:" + discarded);
        // Resubmits through execute, so the task can be rejected again and come back here.
        executor.execute(r);
    }

}
