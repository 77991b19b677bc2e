/*
 * Finds services of type E: one, all, or one chosen for an event.
 */
package com.calvatro.soa.client.locator;

import com.calvatro.soa.client.event.BaseEvent;

import java.util.Collection;

public interface IServiceLocator<E> {
	E getService();

	Collection<E> getAllService();
	
	E getService(BaseEvent event);
}
