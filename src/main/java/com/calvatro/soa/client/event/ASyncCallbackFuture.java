package com.calvatro.soa.client.event;

import java.util.Map;

/**
 * 异步方法调用回调 Future
 *
 */
public interface ASyncCallbackFuture {


    /**
     * 获取当前线程所有异步调用的结果
     */
    public Map<String, Object> get();

    /**
     * 获取当前线程所有异步调用的结果
     */
    public Map<String, Object> get(long timeout);

    /**
     * 当前线程所有异步调用是否都调用成功
     */
    public boolean isSuccess();


    /**
     * 清理当前线程的结果集
     */
    public void clean();


}
