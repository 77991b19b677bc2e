// Stand-in for the maker's caddy licence library (com.calvatro.architecture.caddy.report
// .AbstractTicketComponent): a component that must be granted a ticket before each use; not the
// real library. It has no key, switch or bypass: conjure() always runs the subclass's action().
package com.calvatro.architecture.caddy.report;

import com.calvatro.architecture.caddy.conjure.ConjureException;
import com.calvatro.architecture.caddy.conjure.ConjureStrategy;
import com.calvatro.architecture.caddy.conjure.DefaultConjureStrategy;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 组件许可: the subclass's {@link #action()} decides the ticket and throws
 * {@link ConjureException} to refuse it; {@link #conjure()} runs it before each use.
 */
public abstract class AbstractTicketComponent {

    private static final Logger log = LoggerFactory.getLogger(AbstractTicketComponent.class);

    private final String namespace;
    private final String env;
    private final String pool;
    private final ConjureStrategy conjureStrategy;
    private final ReportConfig reportConfig;
    private final AtomicLong lastReport = new AtomicLong();
    private volatile boolean destroyed;

    protected AbstractTicketComponent(String namespace, String env, String pool, ConjureStrategy conjureStrategy, ReportConfig reportConfig) {
        this.namespace = namespace;
        this.env = env;
        this.pool = pool;
        this.conjureStrategy = conjureStrategy == null ? new DefaultConjureStrategy() : conjureStrategy;
        this.reportConfig = reportConfig == null ? new ReportConfig() : reportConfig;
    }

    /**
     * Decides the ticket; throws {@link ConjureException} to refuse it.
     */
    public abstract void action();

    /**
     * Runs {@link #action()}. A refusal is reported through the strategy (at most once per report
     * interval) and then always thrown to the caller; a destroyed component refuses too.
     */
    public final void conjure() {
        try {
            if (destroyed) {
                throw new ConjureException("ticket component destroyed: " + pool);
            }
            action();
        } catch (ConjureException e) {
            long now = System.currentTimeMillis();
            long last = lastReport.get();
            if (now - last >= reportConfig.getReportIntervalMillis() && lastReport.compareAndSet(last, now)) {
                try {
                    conjureStrategy.refused(this, e);
                } catch (RuntimeException reportError) {
                    log.warn("ticket refusal report failed", reportError);
                }
            }
            throw e;
        }
    }

    /**
     * Ends the component; every later {@link #conjure()} refuses.
     */
    public final void destory() {
        destroyed = true;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getEnv() {
        return env;
    }

    public String getPool() {
        return pool;
    }
}
