package com.calvatro.soa.component;

import com.calvatro.architecture.caddy.conjure.ConjureException;
import com.calvatro.architecture.caddy.conjure.ConjureStrategy;
import com.calvatro.architecture.caddy.conjure.DefaultConjureStrategy;
import com.calvatro.architecture.caddy.report.AbstractTicketComponent;
import com.calvatro.architecture.caddy.report.ReportConfig;

/**
 * Osoa-service 组件名片
 */
public class OsoaComponentTicket extends AbstractTicketComponent {

    /**
     * Process-wide singleton; volatile makes the double-checked creation below publish a fully
     * built instance.
     */
    private static volatile AbstractTicketComponent ticketComponent;

    public static AbstractTicketComponent getInstance(String namespace, String env, String pool) {
        return getInstance(namespace, env, pool, new DefaultConjureStrategy(), new ReportConfig());
    }

    /**
     * Arguments only matter on the first call; later calls return the existing instance and ignore
     * them.
     */
    public static AbstractTicketComponent getInstance(String namespace, String env, String pool,
                                                      ConjureStrategy conjureStrategy,
                                                      ReportConfig reportConfig) {
        if (ticketComponent == null) {
            synchronized (OsoaComponentTicket.class) {
                // Checked again under the lock so two racing callers create only one instance.
                if (ticketComponent == null) {
                    ticketComponent = new OsoaComponentTicket(namespace, env, pool, conjureStrategy, reportConfig);
                }
            }
        }
        return ticketComponent;
    }

    private OsoaComponentTicket(String namespace, String env, String pool,
                                ConjureStrategy conjureStrategy, ReportConfig reportConfig) {
        super(namespace, env, pool, conjureStrategy, reportConfig);
    }

    /**
     * 清除组件实例
     */
    public static void clearInstance() {
        // Destroys the old instance before dropping it; the next getInstance call builds a new
        // one.
        if (ticketComponent != null) {
            ticketComponent.destory();
        }
        // Not synchronized with getInstance, so a concurrent call may still receive the instance
        // being cleared.
        ticketComponent = null;
    }

    @Override
    public void action() {
        // Conjure requests are always refused for this component.
        throw  new ConjureException("Sorry, SOA conjure failed.");
    }
}
