/*
 * Checked, since it extends SoaException; it carries only a message, with no cause.
 */
package com.calvatro.soa.common.exception;

/**
 * 参数或配置不合法，属于 SoaException，调用方可按 SoaException 统一处理。
 */
public class InvalidParamException extends SoaException {

    private static final long serialVersionUID = 1L;

    public InvalidParamException(String message) {
        super(message);
    }
}
