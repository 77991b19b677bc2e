/*
 * Resolves the user class behind Spring AOP proxies, unwrapping nested proxies through
 * AopProxyUtils.ultimateTargetClass; a null object gives null.
 */
package com.calvatro.soa.common.util;

import org.springframework.aop.framework.AopProxyUtils;

/**
 * 代理相关工具
 */
public class ProxyUtil {

    private ProxyUtil() {
    }

    /**
     * 取 Spring AOP（JDK 动态代理或 CGLIB）代理背后的目标类；非代理对象返回其自身的类，null 返回 null
     */
    public static Class<?> getProxyedClass(Object object) {
        if (object == null) {
            return null;
        }
        return AopProxyUtils.ultimateTargetClass(object);
    }
}
