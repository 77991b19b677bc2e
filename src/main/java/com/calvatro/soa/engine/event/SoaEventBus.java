/*
 * Wraps a Guava AsyncEventBus, keeping a name-keyed map of listeners next to the Guava
 * registrations. The constructor registers a trace-log listener, so posting works until
 * clearListener empties the map.
 */
package com.calvatro.soa.engine.event;

import com.google.common.eventbus.AsyncEventBus;
import com.calvatro.soa.client.event.BaseEvent;
import com.calvatro.soa.client.event.listener.SoaEventListener;
import com.calvatro.soa.client.event.listener.TraceLogSoaEventListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * [简要描述]:SoaEventBus<br/>
 * [详细描述]:
 */
public class SoaEventBus {

    /**
     * Each bus instance owns its own pool of five threads, so listeners run off the posting
     * thread.
     */
    private final AsyncEventBus instance = new AsyncEventBus("TraceLog", Executors.newFixedThreadPool(5));
    private final ConcurrentHashMap<String, SoaEventListener> listeners = new ConcurrentHashMap<>();

    public SoaEventBus() {
        // 添加一个监听
        register(new TraceLogSoaEventListener());
    }

    /** 分发事件到eventbus **/
    public void post(BaseEvent event) {
        // 如果listerner 为空，所有不post事件
        if (listeners.isEmpty()) {
            // Without listeners, for example after clearListener, the event is dropped instead of
            // posted.
            return;
        }

        instance.post(event);
    }

    /** 注册监听事件 **/
    public void register(SoaEventListener eventListener) {
        // Listeners are deduplicated by name. A second listener with a name already present is
        // ignored even if it is a different object, so Guava never sees it.
        if (null != listeners.putIfAbsent(eventListener.getName(), eventListener)) {
            return;
        }
        // GuavaEventBus注册事件
        instance.register(eventListener);
    }

    /** 取消注册所有监听事件 **/
    public synchronized void clearListener() {
        // 取消GuavaEventBus的事件注册
        for (SoaEventListener each : listeners.values()) {
            instance.unregister(each);
        }
        // The map is cleared only after every listener is unregistered from Guava, so the two
        // never disagree.
        listeners.clear();
    }

}
