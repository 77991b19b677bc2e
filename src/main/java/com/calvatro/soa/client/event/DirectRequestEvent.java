/*
 * Passes a MethodInvocation to BaseEvent; it adds nothing else, so only its type sets it apart.
 */
package com.calvatro.soa.client.event;

import org.aopalliance.intercept.MethodInvocation;

public class DirectRequestEvent extends BaseEvent {

	private static final long serialVersionUID = 1L;

	public DirectRequestEvent(MethodInvocation invocation) {
		super(invocation);
	}

}
