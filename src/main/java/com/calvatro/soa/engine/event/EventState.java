/*
 * Lists the states an event can hold, set through IEvent.setState.
 */
package com.calvatro.soa.engine.event;

public enum EventState {

    init,processing,sucess,failed;
}
