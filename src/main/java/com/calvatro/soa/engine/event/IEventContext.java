/*
 * Serves as a marker type that bounds the context handlers receive.
 */
package com.calvatro.soa.engine.event;

public interface IEventContext{
}
