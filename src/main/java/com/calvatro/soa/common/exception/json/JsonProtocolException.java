package com.calvatro.soa.common.exception.json;

import java.io.IOException;

public class JsonProtocolException extends IOException {


    /**
     * Holds the cause itself instead of passing it to super, so getCause below must read this
     * field; initCause can still set the inherited one but getCause will not return it.
     */
    private Throwable rootCause;

    public JsonProtocolException() {
        super();

    }

    public JsonProtocolException(String message) {
        super(message);

    }

    public JsonProtocolException(String message, Throwable rootCause) {
        super(message);
        this.rootCause = rootCause;
    }

    public JsonProtocolException(Throwable rootCause) {
        // The message becomes the cause's toString, or the text "null" when rootCause is null.
        super(String.valueOf(rootCause));
        this.rootCause = rootCause;
    }

    /**
     * 得到{@link JsonProtocolException} 的触发的原因, {@link #getRootCause()} is equals to {@link #getCause()}
     *
     * @return 原因
     */
    public Throwable getRootCause() {
        return rootCause;
    }

    /**
     * 得到{@link JsonProtocolException} 的触发的原因, {@link #getCause()} is equals to {@link #getRootCause()}
     *
     * @return 原因
     */
    @Override
    public Throwable getCause() {

        return getRootCause();
    }
}
