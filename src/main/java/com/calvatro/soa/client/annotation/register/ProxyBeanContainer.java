package com.calvatro.soa.client.annotation.register;

import java.util.Map;

/**
 * 代理bean容器：按名称查询已注册的代理 bean
 * @see ProxyBeanRegister
 */
public interface ProxyBeanContainer {

    /**
     * 按 beanName 获取代理对象
     * @param beanName
     * @return 代理对象
     * @throws RuntimeException 不存在时抛出
     */
    Object getBean(String beanName) throws RuntimeException;

    /**
     * @return beanName -> 代理对象
     */
    Map<String, Object> getRegisterBeans();
}
