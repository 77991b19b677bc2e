/*
 * Defines an event that also carries a delay and its time unit.
 */
package com.calvatro.soa.engine.event;

import java.util.concurrent.TimeUnit;

public interface IScheduledEvent<T> extends IEvent<T> {

    long getDelay();

    TimeUnit getDelayUnit();


}
