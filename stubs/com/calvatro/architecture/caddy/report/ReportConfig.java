// Stand-in for the maker's caddy licence library (com.calvatro.architecture.caddy.report
// .ReportConfig): how often a ticket component reports; not the real library.
package com.calvatro.architecture.caddy.report;

/**
 * Report settings of a ticket component.
 */
public class ReportConfig {

    /**
     * Refusals of one component are reported at most once in this many milliseconds, so a busy
     * caller does not flood the log; every refusal is still thrown.
     */
    private long reportIntervalMillis = 60_000L;

    public long getReportIntervalMillis() {
        return reportIntervalMillis;
    }
}
