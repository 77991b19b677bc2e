/*
 * Picks the handler for an event by a name derived from the event's class, using a table filled
 * once in the constructor. Handlers are shared instances, so each one serves every event of its
 * type.
 */
package com.calvatro.soa.client.event.handle;

import com.calvatro.soa.client.event.ASyncRequestEvent;
import com.calvatro.soa.client.event.BaseEvent;
import com.calvatro.soa.client.event.BroadcastEvent;
import com.calvatro.soa.client.event.DirectRequestEvent;
import com.calvatro.soa.client.event.SoaContext;
import com.calvatro.soa.client.event.SyncRequestEvent;
import com.calvatro.soa.common.util.SoaAssert;
import com.calvatro.soa.common.util.SoaUtil;
import com.calvatro.soa.engine.handler.IEventHandler;
import com.calvatro.soa.engine.handler.IHandlerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件处理器工厂
 */
public class SoaHandlerFactory implements IHandlerFactory<SoaContext, BaseEvent, Object> {

    /**
     * Keys come from SoaUtil.generateHandlerName on an event class; values are the handlers that
     * create returns.
     */
    public Map<String, IEventHandler<SoaContext, BaseEvent, Object>> handlerMap =
            new HashMap<String, IEventHandler<SoaContext, BaseEvent, Object>>();

    public SoaHandlerFactory() {
        // Four event types are registered; asynchronous requests reuse SyncRequestHandler, in an
        // instance of their own.
        handlerMap.put(SoaUtil.generateHandlerName(SyncRequestEvent.class), new SyncRequestHandler());
        handlerMap.put(SoaUtil.generateHandlerName(DirectRequestEvent.class), new DirectRequestHandler());
        handlerMap.put(SoaUtil.generateHandlerName(BroadcastEvent.class), new BroadcastHandler());
        handlerMap.put(SoaUtil.generateHandlerName(ASyncRequestEvent.class), new SyncRequestHandler());
    }

    /**
     * 创建EventHandler
     */
    @Override
    public IEventHandler<SoaContext, BaseEvent, Object> create(BaseEvent event) {
        IEventHandler<SoaContext, BaseEvent, Object> handler = null;
        // The name is built from the event's exact runtime class; a type with no entry leaves
        // handler null when it reaches the SoaAssert check.
        String hName = SoaUtil.generateHandlerName(event.getClass());

        if (handlerMap.size() > 0 && handlerMap.containsKey(hName)) {
            handler = handlerMap.get(hName);
        }
        SoaAssert.isNull(handler, hName + " is not proper initialized!!!");
        return handler;
    }

}
