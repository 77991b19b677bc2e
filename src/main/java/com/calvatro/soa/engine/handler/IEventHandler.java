/*
 * Runs one event within a context and returns its result; it may throw any Throwable.
 */
package com.calvatro.soa.engine.handler;

import com.calvatro.soa.engine.event.IEvent;
import com.calvatro.soa.engine.event.IEventContext;

public interface IEventHandler<C extends IEventContext, E extends IEvent<T>, T> {

    T handle(C ct, E event) throws Throwable;

}
