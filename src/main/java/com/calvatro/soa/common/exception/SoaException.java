/*
 * Message-only: no constructor accepts a cause, so underlying exceptions are not chained.
 */
package com.calvatro.soa.common.exception;

/**
 * SOA 框架的受检异常，调用方必须显式处理。
 */
public class SoaException extends Exception {

    private static final long serialVersionUID = 1L;

    public SoaException(String message) {
        super(message);
    }
}
