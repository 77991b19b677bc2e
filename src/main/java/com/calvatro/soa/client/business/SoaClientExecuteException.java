/*
 * Unchecked exception that AbstractSoaClient's dispatchers throw, carrying the underlying call
 * failure as its cause. Each constructor just forwards to RuntimeException.
 */
package com.calvatro.soa.client.business;

public class SoaClientExecuteException extends RuntimeException {

    public SoaClientExecuteException() {
    }

    public SoaClientExecuteException(String message) {
        super(message);
    }

    public SoaClientExecuteException(String message, Throwable cause) {
        super(message, cause);
    }

    public SoaClientExecuteException(Throwable cause) {
        super(cause);
    }

    public SoaClientExecuteException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
