/*
 * Finds types marked with SoaServiceClient and turns them into proxies. During bean factory
 * post-processing it scans baseScanPath with a classpath scanner that includes only annotated
 * types, and it registers them as bean definitions. createProxy takes one class or a set, checks
 * the annotation's serviceVersion and beanNames arrays, builds an AnnotationProxyConfig and hands
 * it to createProxyAndRegist. The before- and after-initialization hooks only print each bean.
 */
package com.calvatro.soa.client.annotation.provider;

import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.client.annotation.data.AnnotationProxyConfig;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class SoaAnnotationProxyClientProvider2 extends SoaProxyClientProvider implements InitializingBean, BeanFactoryPostProcessor, BeanPostProcessor {
    private static final Logger logger = LoggerFactory.getLogger(SoaAnnotationProxyClientProvider2.class);
    /**
     * Package root scanned when setBaseScanPath is not called; the scanner also covers every
     * subpackage below it.
     */
    public static final String DEFAULT_BASE_SCAN_PATH = "com.calvatro";
    private String baseScanPath = DEFAULT_BASE_SCAN_PATH;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Parent setup runs first, then the path check, so a blank path such as "  " fails startup
        // here.
        super.afterPropertiesSet();
        //1、检查baseScanPath
        if (StringUtils.isBlank(baseScanPath)) {
            throw new IllegalArgumentException("baseScanPath can not be null");
        }
    }

    /**
     * A null or empty set does nothing; otherwise each class goes through the single-class
     * overload in iteration order, and the first exception stops the rest.
     */
    public void createProxy(Set<Class<?>> classes) throws Exception {
        if (CollectionUtils.isEmpty(classes)) {
            return;
        }
        for (Class clazz : classes) {
            createProxy(clazz);
        }
    }

    public void createProxy(Class clazz) throws Exception {
        // A class without the annotation is skipped with a warning, so one such class in a set
        // does not abort the loop.
        if (!clazz.isAnnotationPresent(SoaServiceClient.class)) {
            logger.warn("not found annotation @SoaServiceClient in clazz {}", clazz);
            return;
        }
        // Validation runs before the config is built, so an inconsistent annotation throws before
        // any proxy is created or registered.
        SoaServiceClient soaServiceClient = (SoaServiceClient) clazz.getAnnotation(SoaServiceClient.class);
        // 检查
        checkAnnotationValid(soaServiceClient, clazz);
        //创建proxy配置
        AnnotationProxyConfig annotationProxyConfig = new AnnotationProxyConfig(soaServiceClient, clazz, jsonCallGlobalConfig);
        //创建proxy
        createProxyAndRegist(annotationProxyConfig);
    }
    /**
     * With no versions, at most one bean name is allowed. With versions, names may not outnumber
     * them, and two or more versions need exactly as many names. For example, versions {"1","2"}
     * with names {"a"} fails as not enough, while one version with zero or one name passes.
     */
    private void checkAnnotationValid(SoaServiceClient soaServiceClient, Class clazz) throws Exception {
        String[] serviceVersions = soaServiceClient.serviceVersion();
        String[] beanNames = soaServiceClient.beanNames();
        if (ArrayUtils.isEmpty(serviceVersions)) {
            if (ArrayUtils.isNotEmpty(beanNames) && beanNames.length >= 2) {
                throw new Exception("too many beanNames for annotation @SoaServiceClient in clazz " + clazz);
            }
        } else {
            if (beanNames.length > serviceVersions.length) {
                throw new Exception("too many beanNames for annotation @SoaServiceClient in clazz " + clazz);
            } else if (serviceVersions.length >= 2) {
                if (beanNames.length != serviceVersions.length) {
                    throw new Exception("not enough beanNames for annotation @SoaServiceClient in clazz " + clazz);
                }
            }
        }
        // After the counts pass, blank entries such as "" or " " are rejected in either array.
        if (ArrayUtils.isNotEmpty(serviceVersions)) {
            for (String serviceVersion : serviceVersions) {
                if (StringUtils.isBlank(serviceVersion)) {
                    throw new Exception("serviceVersion can not be empty in clazz " + clazz);
                }
            }
        }
        if (ArrayUtils.isNotEmpty(beanNames)) {
            for (String beanName : beanNames) {
                if (StringUtils.isBlank(beanName)) {
                    throw new Exception("beanName can not be empty in clazz " + clazz);
                }
            }
        }
    }



    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // Only writes a trace line to standard error.
        System.err.println("postProcessBeanDefinitionRegistry called");
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        System.err.println("postProcessBeanFactory called");

        // A null or empty path skips scanning without error, while afterPropertiesSet throws on a
        // blank one.
        if(baseScanPath == null || baseScanPath.length() == 0)return;
        try{
            // Scanning needs a registry to add definitions to; a bean factory that is not one is
            // left unchanged.
            if(beanFactory instanceof BeanDefinitionRegistry){
                BeanDefinitionRegistry registry = (BeanDefinitionRegistry)beanFactory;
                applicationContext.getAutowireCapableBeanFactory();
                // Passing false turns off the scanner's default component filters, so only types
                // carrying SoaServiceClient are picked up.
                ClassPathBeanDefinitionScanner scan = new ClassPathBeanDefinitionScanner(registry, false);
                scan.addIncludeFilter( new AnnotationTypeFilter(SoaServiceClient.class));
                // Any failure during scanning is logged by the catch below, leaving those
                // classes unregistered.
                scan.scan(new String[]{baseScanPath});
            }
        }catch(Throwable e){
            logger.error("scan soa client in {} failed", baseScanPath, e);
        }
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {

        // Both initialization hooks print the bean and its name, then return the same instance, so
        // no bean is wrapped or replaced.
        System.out.println("postProcessBeforeInitialization ===== bean :"+bean+"    beanName :"+beanName);
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

        System.out.println("postProcessAfterInitialization ===== bean :"+bean+"    beanName :"+beanName);
        return bean;
    }

    public String getBaseScanPath() {
        return baseScanPath;
    }

    /**
     * A blank value makes afterPropertiesSet throw when Spring initializes this bean.
     */
    public void setBaseScanPath(String baseScanPath) {
        this.baseScanPath = baseScanPath;
    }

}
