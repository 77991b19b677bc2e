/*
 * Wraps a MethodInvocation in a BaseEvent subclass that adds no state or behavior.
 */
package com.calvatro.soa.client.event;

import org.aopalliance.intercept.MethodInvocation;

public class BroadcastEvent extends BaseEvent {

	private static final long serialVersionUID = 1L;

	public BroadcastEvent(MethodInvocation invocation) {
		super(invocation);
	}

}
