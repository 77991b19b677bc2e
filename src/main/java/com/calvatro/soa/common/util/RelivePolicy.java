/*
 * Contract for asking whether recovery should be tried, plus a way to reset.
 */
package com.calvatro.soa.common.util;

public interface RelivePolicy {
    /**
     * 是否应该恢复
     */
    public boolean tryRelive();

    /**
     * 重置
     */
    public void reset();
}
