/*
 * Signals JSON proxy failures as a HandlerException, with each constructor passing its arguments
 * straight to the parent. The two three-argument forms differ only in the third parameter: a
 * String selects the request-id form, a Throwable selects the cause form.
 */
package com.calvatro.soa.engine.exception.json;

import com.calvatro.soa.engine.exception.HandlerException;

public class JsonProxyException extends HandlerException {

    private static final long serialVersionUID = 1L;

    public JsonProxyException() {
        super();
    }

    public JsonProxyException(String traceId, String requestId, String message) {
        super(traceId, requestId, message);
    }

    public JsonProxyException(String traceId, String message, Throwable cause) {
        super(traceId, message, cause);
    }

    public JsonProxyException(String traceId, String message) {
        super(traceId, message);
    }

    public JsonProxyException(String traceId, Throwable cause) {
        super(traceId, cause);
    }
}
