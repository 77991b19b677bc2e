package com.calvatro.soa.common.util;

import java.util.concurrent.ThreadFactory;

public class SoaThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        // Every worker gets the same name, so thread dumps cannot tell them apart by name.
        Thread t = new Thread(r, "OSoa worker thread");
        // Daemon threads do not keep the JVM alive on shutdown.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }

}
