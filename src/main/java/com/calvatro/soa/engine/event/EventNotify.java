/*
 * Sends lifecycle notifications for events to the shared trace bus. All three methods post the
 * event unchanged, so the stage name only labels the call.
 */
package com.calvatro.soa.engine.event;

import com.calvatro.soa.client.event.BaseEvent;

/**
 * [简要描述]:通知事件总线事件<br/>
 * [详细描述]:
 */
public class EventNotify
{
    public void notifyEventBeforeEventExecution(BaseEvent event){

        SoaTraceEventBus.post(event);
    }

    public void notifyEventExecuting(BaseEvent event){

        SoaTraceEventBus.post(event);
    }


    public void notifyEventAfterEventExecution(BaseEvent event){
        SoaTraceEventBus.post(event);
    }

}
