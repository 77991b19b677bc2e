/*
 * Creates pool threads that all share one name, run at normal priority and are daemons, so they
 * never keep the JVM alive.
 */
package com.calvatro.soa.common.util;

import java.util.concurrent.ThreadFactory;

/**
 * 自定义Soa线程工厂
 *
 */
public class SoaThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "OSoa worker thread");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
