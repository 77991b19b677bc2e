/*
 * Registers proxy objects both in the shared local map and as singletons in the Spring bean
 * factory, while existence checks and lookups go to the Spring context only. getRegisterBeans is
 * inherited, so it lists the local map, which is filled even when the Spring registration then
 * fails. The application context is static, so the latest construction sets it for all instances.
 */
package com.calvatro.soa.client.annotation.register;

import com.calvatro.soa.client.annotation.config.SoaJsonCallGlobalConfig;
import com.calvatro.soa.common.util.ProxyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;

public class SpringContextProxyBeanRegister extends LocalMemoryProxyBeanRegister {

    private static final Logger logger = LoggerFactory.getLogger(SpringContextProxyBeanRegister.class);

    protected static ApplicationContext applicationContext;

    public SpringContextProxyBeanRegister(ApplicationContext applicationContext, SoaJsonCallGlobalConfig jsonCallGlobalConfig){
        super(jsonCallGlobalConfig);
        this.applicationContext = applicationContext;
    }

    @Override
    public boolean checkBeanExists(String beanName,Class clazz) throws RuntimeException {
        Object object = null;
        try {
            object = applicationContext.getBean(beanName);
            if (object != null && !clazz.isAssignableFrom(object.getClass()) && !jsonCallGlobalConfig.isAllowDuplicateBean()) {
                throw new IllegalStateException("duplicate beanName:"+beanName+" but wrong class: "+ProxyUtil.getProxyedClass(object)+" expect "+clazz);
            }
        } catch (NoSuchBeanDefinitionException e) {
            // Only a missing-bean lookup turns into false. The IllegalStateException for a class
            // mismatch is not caught here and reaches the caller.
            return false;
        }
        return object != null;
    }

    @Override
    public void registerBean(String beanName,Object proxyObject,Class proxyClass) throws Exception {
        // 本地同时也注册一份bean
        try {
            super.registerBean(beanName, proxyObject, proxyClass);
        }catch (Exception e){
            // A local failure is only logged, so the Spring registration below still runs.
            logger.error("register to local error",e);
        }

        try {
            // The cast needs the context's autowire factory to be a DefaultListableBeanFactory;
            // otherwise the ClassCastException is wrapped below like any other registration
            // failure.
            DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
            defaultListableBeanFactory.registerSingleton(beanName, proxyObject);
            logger.info("soa annotation create bean: {} success for class:{}", beanName, proxyClass);
        } catch (Exception e) {
            logger.error("soa annotation create bean: {} failed for class:{}", beanName, proxyClass,e);
            throw new Exception("soa annotation create bean:" + beanName + "failed for class: " + proxyClass, e);
        }
    }

    @Override
    public Object getBean(String beanName) throws RuntimeException {
        return this.applicationContext.getBean(beanName);
    }


}
