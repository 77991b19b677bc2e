package com.calvatro.soa.common.exception.json;

/**
 * json 运行时异常
 */
public class JsonProtocolRuntimeException extends RuntimeException {

    /**
     * Held here and not in Throwable's own cause, so getCause is overridden to return this field.
     */
    private Throwable rootCause;

    public JsonProtocolRuntimeException() {
        super();
    }

    public JsonProtocolRuntimeException(String message) {
        super(message);
    }

    public JsonProtocolRuntimeException(String message, Throwable rootCause) {
        super(message);
        this.rootCause = rootCause;
    }

    public JsonProtocolRuntimeException(Throwable rootCause) {
        // Message is the cause's toString, or "null" when the cause is null; the no-arg and
        // message-only constructors leave rootCause null.
        super(String.valueOf(rootCause));
        this.rootCause = rootCause;
    }

    /**
     * 得到{@link JsonProtocolRuntimeException} 的触发的原因,
     * {@link #getRootCause()} is equals to {@link #getCause()}
     *
     * @return 原因
     */
    public Throwable getRootCause() {
        return rootCause;
    }

    /**
     * 得到{@link JsonProtocolRuntimeException} 的触发的原因,
     * {@link #getCause()} is equals to {@link #getRootCause()}
     *
     * @return 原因
     */
    @Override
    public Throwable getCause() {
        return getRootCause();
    }

}
