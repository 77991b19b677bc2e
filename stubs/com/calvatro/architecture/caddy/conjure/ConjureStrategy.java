// Stand-in for the maker's caddy licence library (com.calvatro.architecture.caddy.conjure
// .ConjureStrategy): how a ticket refusal is reported; not the real library.
package com.calvatro.architecture.caddy.conjure;

import com.calvatro.architecture.caddy.report.AbstractTicketComponent;

/**
 * Reports a refused ticket. It only reports: the refusal is thrown to the caller by
 * {@link AbstractTicketComponent#conjure()} whatever the strategy does.
 */
public interface ConjureStrategy {

    void refused(AbstractTicketComponent ticket, ConjureException refusal);
}
