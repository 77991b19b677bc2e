// Stand-in for the maker's caddy licence library (com.calvatro.architecture.caddy.conjure
// .DefaultConjureStrategy): reports a ticket refusal to the log; not the real library.
package com.calvatro.architecture.caddy.conjure;

import com.calvatro.architecture.caddy.report.AbstractTicketComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the refusal, with the ticket's namespace, env and pool, to the log.
 */
public class DefaultConjureStrategy implements ConjureStrategy {

    private static final Logger log = LoggerFactory.getLogger(DefaultConjureStrategy.class);

    @Override
    public void refused(AbstractTicketComponent ticket, ConjureException refusal) {
        log.error("ticket refused: namespace={} env={} pool={} reason={}",
                ticket.getNamespace(), ticket.getEnv(), ticket.getPool(), refusal.getMessage());
    }
}
