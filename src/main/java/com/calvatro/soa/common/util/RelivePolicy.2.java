package com.calvatro.soa.common.util;

/**
 * Decides when a provider marked unavailable may be tried again.
 */
public interface RelivePolicy {
    /**
     * 尝试复活provider状态
     * @return
     */
    boolean tryRelive();

    /**
     * 重置provider可用状态
     */
    public void reset();

}
