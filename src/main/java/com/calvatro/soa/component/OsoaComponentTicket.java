/*
 * Keeps one ticket component for the whole process, created by whichever getInstance call comes
 * first; later calls get that same instance and their arguments are ignored. clearInstance
 * destroys it and drops it, so the next getInstance builds a new one. Its action always throws
 * ConjureException.
 */
package com.calvatro.soa.component;

import com.calvatro.architecture.caddy.conjure.ConjureException;
import com.calvatro.architecture.caddy.conjure.ConjureStrategy;
import com.calvatro.architecture.caddy.conjure.DefaultConjureStrategy;
import com.calvatro.architecture.caddy.report.AbstractTicketComponent;
import com.calvatro.architecture.caddy.report.ReportConfig;

public class OsoaComponentTicket extends AbstractTicketComponent {

	private static volatile AbstractTicketComponent ticketComponent;
	
	public static AbstractTicketComponent getInstance(String namespace, String env, String pool) {
		// Uses the default conjure strategy and a new ReportConfig.
		return getInstance(namespace, env, pool, new DefaultConjureStrategy(), new ReportConfig());
	}

	public static AbstractTicketComponent getInstance(String namespace, String env, String pool, ConjureStrategy conjureStrategy, ReportConfig reportConfig) {
		// Double-checked locking: the volatile field lets callers skip the lock once the instance
		// exists, and makes sure they see it fully built.
		if (ticketComponent == null) {
			synchronized (OsoaComponentTicket.class) {
				if (ticketComponent == null) {
					ticketComponent = new OsoaComponentTicket(namespace, env, pool, conjureStrategy, reportConfig);
				}
			}
		}
		return ticketComponent;
	}

	private OsoaComponentTicket(String namespace, String env, String pool, ConjureStrategy conjureStrategy, ReportConfig reportConfig) {
		super(namespace, env, pool,conjureStrategy,reportConfig);
	}

	public static void clearInstance(){
		if(ticketComponent!=null) {
			ticketComponent.destory();
		}
		ticketComponent=null;
	}

	@Override
	public void action() {
				throw new ConjureException("Sorry, SOA conjure failed.");
	}
}
