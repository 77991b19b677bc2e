package com.calvatro.soa.client.annotation.register;

/**
 * 代理bean提供器
 * @see SpringContextProxyBeanRegister
 */
public interface ProxyBeanRegister extends ProxyBeanContainer {

    /**
     * 检查对应beanName 的 Object 是否被注册过
     * @param beanName
     * @param clazz proxy的类型
     * @return
     * @throws RuntimeException
     */
    boolean checkBeanExists(String beanName,Class clazz) throws RuntimeException;

    /**
     * 注册bean 到 容器
     * @param beanName
     * @param proxyObject
     * @param proxyClass
     * @throws Exception
     */
    void registerBean(String beanName,Object proxyObject,Class proxyClass) throws Exception;

}
