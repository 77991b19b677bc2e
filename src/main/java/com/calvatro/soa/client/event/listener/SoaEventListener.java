/*
 * Marks an event listener that reports a name identifying it.
 */
package com.calvatro.soa.client.event.listener;

public interface SoaEventListener {

    /**
     * 获取事件监听器的名称
     */
    public String getName();
}
