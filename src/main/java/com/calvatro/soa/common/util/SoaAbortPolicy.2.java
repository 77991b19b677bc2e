package com.calvatro.soa.common.util;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rejects a task by throwing, so the submitter sees the overflow instead of a silent drop.
 */
public class SoaAbortPolicy implements RejectedExecutionHandler {
    private Logger logger = LoggerFactory.getLogger(SoaAbortPolicy.class);

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // Queue size is read at rejection time and may already differ when logged.
        String msg = "Soa engine request queue overflow, queue size:" + executor.getQueue().size();
        logger.debug("Soa event engine said: " + msg);
        throw new RejectedExecutionException(msg);
    }
}
