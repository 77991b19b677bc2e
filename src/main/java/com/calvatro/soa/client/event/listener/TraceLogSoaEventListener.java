/*
 * Subscribes to BaseEvent posts on a Guava EventBus under the name tracelog and branches on the
 * event's state.
 */
package com.calvatro.soa.client.event.listener;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.calvatro.soa.client.event.BaseEvent;
import com.calvatro.soa.engine.event.EventState;

public class TraceLogSoaEventListener implements SoaEventListener {

    @Override
    public String getName() {
        return "tracelog";
    }

    /**
     * AllowConcurrentEvents lets the bus call this method from several threads at once, so it must
     * not rely on serial calls.
     */
    @Subscribe
    @AllowConcurrentEvents
    public void listenTracelog(BaseEvent event) {
        if (event.getState() == EventState.init) {

        } else if (event.getState() == EventState.processing) {

        } else if (event.getState() == EventState.sucess) {

        } else if (event.getState() == EventState.failed) {

        }
    }
}
