/*
 * Finds classes marked with @SoaServiceClient and hands each one to the inherited proxy creation.
 * When Spring calls afterPropertiesSet, the comma-separated baseScanPath is split, each package is
 * scanned with Reflections, and the results are merged with specificAnalyseClass. Each merged
 * class has its serviceVersion and beanNames arrays checked for consistency, is wrapped in an
 * AnnotationProxyConfig with jsonCallGlobalConfig, and is passed to createProxyAndRegist. Both
 * setters must therefore be called before afterPropertiesSet, and the bean post-processor hooks
 * return beans unchanged.
 */
package com.calvatro.soa.client.annotation.provider;

import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.client.annotation.data.AnnotationProxyConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;

public class SoaAnnotationProxyClientProvider extends SoaProxyClientProvider implements InitializingBean, BeanPostProcessor {
    private static final Logger logger = LoggerFactory.getLogger(SoaAnnotationProxyClientProvider.class);

    /**
     * Default root package; afterPropertiesSet logs a warning when the path is left at this value,
     * because the scan then covers the whole prefix.
     */
    public static final String DEFAULT_BASE_SCAN_PATH = "com.calvatro";
    private String baseScanPath = DEFAULT_BASE_SCAN_PATH;

    // 额外需要解析的类，与扫描结果合并处理
    private Set<Class<?>> specificAnalyseClass = new HashSet<>();

    @Override
    public void afterPropertiesSet() throws Exception {
        // The parent's initialisation runs first, so it completes before any proxy is created
        // below.
        super.afterPropertiesSet();

        if (DEFAULT_BASE_SCAN_PATH.equals(baseScanPath)) {
            logger.warn("SoaAnnotationClientProvider baseScanPath may too large {}", baseScanPath);
        }

        List<String> splitBaseScanPath = new ArrayList<>();

        Set<Class<?>> allClass = new HashSet<>();
        //支持英文逗号分隔
        StringTokenizer tokenizer = new StringTokenizer(baseScanPath, ",", false);
        // StringTokenizer skips empty tokens and each token is trimmed, so "com.a,,com.b" and
        // "com.a, com.b" both scan com.a and com.b.
        while (tokenizer.hasMoreTokens()) {
            splitBaseScanPath.add(tokenizer.nextToken().trim());
        }

        // Each package gets its own Reflections scan, and collecting into a HashSet means a class
        // reached from overlapping paths is analysed once.
        for (String scanPath : splitBaseScanPath) {
            Reflections reflections = new Reflections(scanPath);
            Set<Class<?>> classes = reflections.getTypesAnnotatedWith(SoaServiceClient.class);
            if (CollectionUtils.isNotEmpty(classes)) {
                allClass.addAll(classes);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("SoaAnnotationClientProvider use baseScanPath: {} found {} ", baseScanPath, allClass);
        }

        // 加上需要单独配置的
        allClass.addAll(specificAnalyseClass);
        // Explicitly listed classes join the same set, so a class that is both listed and found by
        // scanning is still processed once.
        analyseClass(allClass);
    }


    public void analyseClass(Set<Class<?>> classes) throws Exception {
        if (CollectionUtils.isEmpty(classes)) {
            return;
        }

        // An exception from any class propagates immediately, so classes after it are not
        // analysed.
        for (Class clazz : classes) {
            analyseClass(clazz);
        }
    }

    public void analyseClass(Class clazz) throws Exception {
        // Explicitly listed classes without the annotation are logged and skipped rather than
        // failing startup.
        if (!clazz.isAnnotationPresent(SoaServiceClient.class)) {
            logger.warn("not found annotation @SoaServiceClient in clazz {}", clazz);
            return;
        }

        SoaServiceClient serviceClient = (SoaServiceClient) clazz.getAnnotation(SoaServiceClient.class);
        checkAnnotationValid(serviceClient, clazz);

        AnnotationProxyConfig annotationProxyConfig = new AnnotationProxyConfig(serviceClient, clazz, jsonCallGlobalConfig);
        // Each flag independently triggers createProxyAndRegist with the same config, so a client
        // with both flags true makes two calls.
        if (serviceClient.useDubbo()) {
            createProxyAndRegist(annotationProxyConfig);
        }

        if (serviceClient.useRest()) {
            createProxyAndRegist(annotationProxyConfig);
        }

    }

    // 校验注解配置是否正确
    private void checkAnnotationValid(SoaServiceClient soaServiceClient, Class clazz) throws Exception {
        String[] serviceVersions = soaServiceClient.serviceVersion();
        String[] beanNames = soaServiceClient.beanNames();

        // With no versions, at most one bean name is allowed. Otherwise bean names may not
        // outnumber versions, and with two or more versions the counts must match. For example,
        // versions {"1.0","2.0"} with beanNames {"a"} fails as not enough, while versions {"1.0"}
        // with no beanNames passes.
        if (ArrayUtils.isEmpty(serviceVersions)) {
            if (ArrayUtils.isNotEmpty(beanNames) && beanNames.length >= 2) {
                throw new Exception("too many beanNames for annotation @SoaServiceClient in clazz " + clazz);
            }
        } else {
            if (beanNames.length > serviceVersions.length) {
                throw new Exception("too many beanNames for annotation @SoaServiceClient in clazz " + clazz);
            } else if (serviceVersions.length >= 2 && beanNames.length != serviceVersions.length) {
                throw new Exception("not enough beanNames for annotation @SoaServiceClient in clazz " + clazz);
            }
        }

        // 版本号不能为空
        if (ArrayUtils.isNotEmpty(serviceVersions)) {
            // StringUtils.isBlank treats null, empty and whitespace-only as blank, so a version of
            // " " is rejected.
            for (String serviceVersion : serviceVersions) {
                if (StringUtils.isBlank(serviceVersion)) {
                    throw new Exception("serviceVersion can not be empty in clazz " + clazz);
                }
            }
        }

        // beanName也不能为空
        if (ArrayUtils.isNotEmpty(beanNames)) {
            for (String beanName : beanNames) {
                if (StringUtils.isBlank(beanName)) {
                    throw new Exception("beanName can not be empty in clazz " + clazz);
                }
            }
        }
    }


    /**
     * Empty hook; nothing is registered or changed at the definition or factory stage.
     */
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry beanDefinitionRegistry) throws BeansException {

    }

    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {

    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Beans pass through untouched, because proxies come from afterPropertiesSet, not from
        // post-processing.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }


    public String getBaseScanPath() {
        return baseScanPath;
    }

    /**
     * Takes a comma-separated package list, which is read only by afterPropertiesSet.
     */
    public void setBaseScanPath(String baseScanPath) {
        this.baseScanPath = baseScanPath;
    }

    public Set<Class<?>> getSpecificAnalyseClass() {
        return specificAnalyseClass;
    }

    /**
     * Replaces the whole set, and it must be set before afterPropertiesSet to have any effect.
     */
    public void setSpecificAnalyseClass(Set<Class<?>> specificAnalyseClass) {
        this.specificAnalyseClass = specificAnalyseClass;
    }
}
