package com.calvatro.soa.common.constants;

/**
 * 客户端定位服务端版本的规则。
 */
public enum ServerVersionLocatorPolicy {
    /**
     * 只调用指定版本
     */
    SPECIFIC_VERSION_ONLY,
    /**
     * 优先调用最高版本
     */
    HIGH_VERSION_PREFERENCE,
    /**
     * 优先调用指定版本，指定版本不可用时调用最高版本
     */
    SPECIFIC_VERSION_PREFERENCE_HIGH_VERSION_SECONDLY
}
