/*
 * Chooses the handler for a given event.
 */
package com.calvatro.soa.engine.handler;

import com.calvatro.soa.engine.event.IEvent;
import com.calvatro.soa.engine.event.IEventContext;

public interface IHandlerFactory<C extends IEventContext, E extends IEvent<T>, T> {

    IEventHandler<C, E, T> create(E event);
}
