/*
 * Keeps one SoaEventBus per name, created lazily on first request.
 */
package com.calvatro.soa.engine.event;

import java.util.concurrent.ConcurrentHashMap;

/**
 * [简要描述]: <br/>
 * [详细描述]: 事件总线工厂类-负责生成指定名字的事件总线
 */
public class SoaEventBusFactory {

    private static final ConcurrentHashMap<String, SoaEventBus> CONTAINER = new ConcurrentHashMap<>();

    public static SoaEventBus getInstance(String name) {
        if (CONTAINER.containsKey(name)) {
            return CONTAINER.get(name);
        }

        // putIfAbsent keeps whichever bus was stored first for the name, so every caller gets that
        // same instance.
        CONTAINER.putIfAbsent(name, new SoaEventBus());

        return CONTAINER.get(name);
    }
}
