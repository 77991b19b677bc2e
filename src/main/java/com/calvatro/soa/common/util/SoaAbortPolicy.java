/*
 * Rejection handler that logs the executor's current queue size at debug level and then throws
 * RejectedExecutionException. The rejected task is not run, and the thread that submitted it gets
 * the failure.
 */
package com.calvatro.soa.common.util;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoaAbortPolicy implements RejectedExecutionHandler {


    private Logger logger = LoggerFactory.getLogger(SoaAbortPolicy.class);


    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        String msg = "Soa engine request queue overflow, queue size:" + executor.getQueue().size();
        logger.debug("Soa event engine said: " + msg);
        throw new RejectedExecutionException(msg);
    }

}
