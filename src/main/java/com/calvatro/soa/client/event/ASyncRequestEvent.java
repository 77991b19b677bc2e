/*
 * Wraps a MethodInvocation in a BaseEvent subclass whose toString prefixes the base text with
 * ASyncRequestEvent.
 */
package com.calvatro.soa.client.event;

import org.aopalliance.intercept.MethodInvocation;

public class ASyncRequestEvent extends BaseEvent {

	private static final long serialVersionUID = 1L;

	public ASyncRequestEvent(MethodInvocation invocation) {
		super(invocation);
	}


	@Override
	public String toString() {
		return "ASyncRequestEvent [" + super.toString() + "]";
	}

}
