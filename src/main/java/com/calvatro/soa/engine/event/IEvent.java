/*
 * Defines a serializable event that wraps an AOP MethodInvocation. It carries what a handler needs
 * to run and track it: a retry flag and execution count, an expiry, a result slot, a state, an
 * error message, a request id and a start time.
 */
package com.calvatro.soa.engine.event;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInvocation;

public interface IEvent<T> extends Serializable {

    /**
     * @Description 是否可重试
     */
    public boolean isRetryable();

    /**
     * @Description 执行次数
     */
    public int getExecCount();

    public long getExpireTime();

    public TimeUnit getExpireTimeUnit();

    public void increaseExecCount();


    public T getResult();

    public void setResult(T result);

    public MethodInvocation getInvocation();

    public EventState getState();

    public void setState(EventState state);

    public void setErrorMessage(String msg);

    public String getReqestId();

    public long getStart();

}
