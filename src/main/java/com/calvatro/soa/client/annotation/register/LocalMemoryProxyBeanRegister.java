/*
 * Keeps proxy objects in a name-keyed ConcurrentHashMap so they can be checked for, registered and
 * looked up without a Spring context. The map and the global config are static, so every instance
 * shares one registry, and each construction replaces the config that all instances read.
 * registerBean overwrites any entry under the same name, so checkBeanExists has to run before it.
 */
package com.calvatro.soa.client.annotation.register;

import com.calvatro.soa.client.annotation.config.SoaJsonCallGlobalConfig;
import com.calvatro.soa.common.util.ProxyUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class LocalMemoryProxyBeanRegister implements ProxyBeanRegister {

    private static final Logger logger = LoggerFactory.getLogger(LocalMemoryProxyBeanRegister.class);

    protected static Map<String, Object> beanName2Proxy = new ConcurrentHashMap<>();
    protected static SoaJsonCallGlobalConfig jsonCallGlobalConfig;

    public LocalMemoryProxyBeanRegister(SoaJsonCallGlobalConfig jsonCallGlobalConfig){
        this.jsonCallGlobalConfig = jsonCallGlobalConfig;
    }

    @Override
    public boolean checkBeanExists(String beanName,Class clazz) throws RuntimeException {
        Object object = beanName2Proxy.get(beanName);
        // A name already held by an incompatible class fails only when duplicates are disallowed.
        // With duplicates allowed, that name still counts as existing.
        if (object != null && !clazz.isAssignableFrom(object.getClass()) && !jsonCallGlobalConfig.isAllowDuplicateBean()) {
            throw new IllegalStateException("duplicate beanName:"+beanName+" but wrong class: "+ProxyUtil.getProxyedClass(object)+" expect "+clazz);
        }
        return object != null;
    }

    @Override
    public void registerBean(String beanName,Object proxyObject,Class proxyClass) throws Exception {
        beanName2Proxy.put(beanName,proxyObject);
    }

    @Override
    public Object getBean(String beanName) throws RuntimeException {
        Object object = beanName2Proxy.get(beanName);
        if(object == null){
            throw new NoSuchBeanDefinitionException("can not found beanName:"+beanName+"in localContext");
        }
        return object;
    }

    @Override
    public Map<String, Object> getRegisterBeans() {
        // Returns the shared map field itself, so callers see and can change the live registry.
        return beanName2Proxy;
    }
}
