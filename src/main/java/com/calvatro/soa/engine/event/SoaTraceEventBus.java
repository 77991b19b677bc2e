/*
 * Provides a static facade over the single bus named by NAME, which SoaEventBusFactory creates on
 * first use. Clearing also removes the default trace-log listener, so posts are dropped until
 * something registers again.
 */
package com.calvatro.soa.engine.event;

import com.calvatro.soa.client.event.BaseEvent;
import com.calvatro.soa.client.event.listener.SoaEventListener;

/**
 * [简要描述]: SoaTraceEventBus-追踪事件总线<br/>
 * [详细描述]:
 */
public class SoaTraceEventBus {

    private static final String NAME = "TRACE-EventBus";

    public static void post(BaseEvent event) {
        SoaEventBusFactory.getInstance(NAME).post(event);
    }

    /**
     * @param eventListener
     * @Description 注册监听类
     */
    public static void register(SoaEventListener eventListener) {
        SoaEventBusFactory.getInstance(NAME).register(eventListener);
    }

    /**
     * @Description 清空监听
     */
    public static void clearListener() {
        SoaEventBusFactory.getInstance(NAME).clearListener();
    }


    public static String getName() {
        return NAME;
    }
}
