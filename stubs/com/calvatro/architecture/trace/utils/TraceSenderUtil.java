// Stand-in for the maker's tracing library (com.calvatro.architecture.trace.utils
// .TraceSenderUtil): instead of sending traces to the tracing system it writes them to the slf4j
// log "trace"; not the real library.
package com.calvatro.architecture.trace.utils;

import com.alibaba.fastjson.JSON;
import com.calvatro.architecture.trace.dto.SpiTraceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TraceSenderUtil {

    private static final Logger log = LoggerFactory.getLogger("trace");

    private TraceSenderUtil() {
    }

    /**
     * Writes one line per trace: info for a call, warn for one that carries an error.
     */
    public static void sendTrace(SpiTraceInfo trace) {
        if (trace == null) {
            return;
        }
        String params;
        try {
            params = JSON.toJSONString(trace.getInPermitParamArr());
        } catch (RuntimeException e) {
            params = "<unserialisable: " + e.getMessage() + ">";
        }
        Throwable error = trace.getThrowable();
        if (error == null) {
            log.info("[{}] {} {} service={} method={} host={} generic={} params={}", trace.getLogType(), trace.getKind(),
                    trace.getName(), trace.getServiceName(), trace.getMethodName(), trace.getRequestHost(),
                    trace.isGenericRpcCall(), params);
        } else {
            log.warn("[{}] {} {} service={} method={} host={} generic={} params={} error={}", trace.getLogType(), trace.getKind(),
                    trace.getName(), trace.getServiceName(), trace.getMethodName(), trace.getRequestHost(),
                    trace.isGenericRpcCall(), params, error.toString());
        }
    }
}
