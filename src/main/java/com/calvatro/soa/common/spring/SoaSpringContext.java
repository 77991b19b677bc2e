/*
 * Holds the Spring ApplicationContext in a static field so code that is not injected can look up
 * beans through static methods. Spring fills it through setApplicationContext once this class is
 * declared as a bean. Until then every lookup fails its Assert with an IllegalArgumentException.
 */
package com.calvatro.soa.common.spring;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;

/**
 * soa spring工具类<br/>
 */
public class SoaSpringContext implements ApplicationContextAware, EnvironmentAware,InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(SoaSpringContext.class);

    /**
     * Volatile, so a context stored by the Spring startup thread is visible to lookups made from
     * other threads.
     */
    private static volatile ApplicationContext applicationContext;

    private static Environment environment;

    private static AtomicBoolean init = new AtomicBoolean();
    private static Lock initLock = new ReentrantLock();

    private static Properties properties = new Properties();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {

        // The instance setter writes the static field, so every static method below reads the
        // context given to whichever instance Spring set last.
        this.applicationContext = applicationContext;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }


    public static <T> T getBean(Class<T> clazz){
        // A missing context fails here with the message below, before any call on a null
        // reference.
        Assert.notNull(applicationContext, " SoaSpringContext need in a spring context");
        return applicationContext.getBean(clazz);
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> clazz){
        Assert.notNull(applicationContext, " SoaSpringContext need in a spring context");
        return applicationContext.getBeansOfType(clazz);
    }

    public static <T> T getBean(String name){
        Assert.notNull(applicationContext, " SoaSpringContext need in a spring context");
        // The cast is unchecked, so a bean of another type only fails with ClassCastException
        // where the caller assigns the result.
        return (T)applicationContext.getBean(name);
    }

    @Override
    public void afterPropertiesSet() throws Exception {

    }
}
