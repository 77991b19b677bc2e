/*
 * Builds client proxies for the interface in an AnnotationProxyConfig and registers them in a bean
 * register. For each service-version index it wraps a RestAnnotationClientProxy and/or a
 * DubboAnnotationClientProxy interceptor in a Spring AOP interface proxy, and skips any bean name
 * already registered. afterPropertiesSet must run before any createProxyAndRegist call. It
 * prepares the global JSON-call config and picks the register: the Spring-context one if
 * setApplicationContext ran earlier, otherwise an in-memory one. The application context sits in a
 * static field, so every instance shares it.
 */
package com.calvatro.soa.client.annotation.provider;

import com.calvatro.soa.client.annotation.config.SoaJsonCallGlobalConfig;
import com.calvatro.soa.client.annotation.data.AnnotationProxyConfig;
import com.calvatro.soa.client.annotation.proxy.DubboAnnotationClientProxy;
import com.calvatro.soa.client.annotation.proxy.RestAnnotationClientProxy;
import com.calvatro.soa.client.annotation.register.LocalMemoryProxyBeanRegister;
import com.calvatro.soa.client.annotation.register.ProxyBeanContainer;
import com.calvatro.soa.client.annotation.register.ProxyBeanRegister;
import com.calvatro.soa.client.annotation.register.SpringContextProxyBeanRegister;

import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

public class SoaProxyClientProvider implements ProxyBeanContainer, InitializingBean, DisposableBean, ApplicationContextAware, EnvironmentAware {
    private static final Logger logger = LoggerFactory.getLogger(SoaProxyClientProvider.class);

    /**
     * Static, so the context most recently set on any instance is the one all instances use.
     */
    protected static ApplicationContext applicationContext;
    /**
     * Only setApplicationContext sets this flag. It decides which register kind is built and
     * whether the context and environment are pushed into each proxy config.
     */
    protected boolean inSpringContext = false;

    /**
     * Null until afterPropertiesSet, so registerBean, checkBeanExists, getRegisterBeans and
     * getBean all depend on that having run first.
     */
    private ProxyBeanRegister proxyBeanContainer;

    protected SoaJsonCallGlobalConfig jsonCallGlobalConfig;

    protected Environment environment;

    /**
     * Makes one proxy set per entry of getServiceVersion, and nothing for a null or empty array.
     * Index i picks the i-th version and, for REST, the i-th bean name, so getBeanNames must be at
     * least as long. For example, versions {"1.0","2.0"} lead to calls with index 0 and then 1.
     */
    public void createProxyAndRegist(AnnotationProxyConfig annotationProxyConfig) throws Exception {
        String[] versionArray = annotationProxyConfig.getServiceVersion();
        if (ArrayUtils.isNotEmpty(versionArray)) {
            for (int i = 0; i < versionArray.length; i++) {
                createProxyAndRegist(annotationProxyConfig, i);
            }
        }
    }

    public void createProxyAndRegist(AnnotationProxyConfig annotationProxyConfig, int index) throws Exception {
        // The context and environment are copied into the config before the proxies are built, so
        // they can read them during construction.
        if (inSpringContext) {
            annotationProxyConfig.setApplicationContext(applicationContext);
            annotationProxyConfig.setEnvironment(environment);
        }

        // A REST proxy, then a Dubbo proxy, each as configured; both take the same bean name.
        if (annotationProxyConfig.getSoaServiceClient().useRest()) { //如果使用REST协议
            RestAnnotationClientProxy restAnnotationClientProxy = new RestAnnotationClientProxy(annotationProxyConfig, index);
            // If the name is already registered, a warning is logged and the existing bean stays
            // in place.
            if (checkBeanExists(restAnnotationClientProxy.getBeanName(), restAnnotationClientProxy.getProxyClass())) {
                logger.warn("soaServiceClientCreateBean has exist beanName:{} when createProxy:{}", restAnnotationClientProxy.getBeanName(), restAnnotationClientProxy.getProxyClass());
            } else {
                Object proxyObject = doCreateProxy(restAnnotationClientProxy);
                registerBean(restAnnotationClientProxy.getBeanName(), proxyObject, restAnnotationClientProxy.getProxyClass());
            }
        }
        // This check is independent of the REST branch, so when both protocols are enabled both
        // registrations are attempted.
        if (annotationProxyConfig.getSoaServiceClient().useDubbo()) { //如果使用dubbo协议
            DubboAnnotationClientProxy dubboAnnotationClientProxy = new DubboAnnotationClientProxy(annotationProxyConfig, index, jsonCallGlobalConfig);
            if (checkBeanExists(dubboAnnotationClientProxy.getBeanName(), dubboAnnotationClientProxy.getProxyClass())) {
                logger.warn("soaServiceClientCreateBean has exist beanName:{} when createProxy:{}", dubboAnnotationClientProxy.getBeanName(), dubboAnnotationClientProxy.getProxyClass());
                // Nothing follows the Dubbo branch, so this return skips only the Dubbo
                // registration.
                return;
            }
            // init runs only after the existence check, so skipped names trigger no Dubbo setup.
            dubboAnnotationClientProxy.init();
            Object proxyObject = doCreateProxy(dubboAnnotationClientProxy.getProxyClass(), dubboAnnotationClientProxy);
            registerBean(dubboAnnotationClientProxy.getBeanName(), proxyObject, dubboAnnotationClientProxy.getProxyClass());
        }
    }

    public Object doCreateProxy(RestAnnotationClientProxy restAnnotationClientProxy) {
        return doCreateProxy(restAnnotationClientProxy.getProxyClass(), restAnnotationClientProxy);
    }

    /**
     * With interfaces set and no target, the proxy implements only proxyClass, and every call goes
     * to the interceptor, which must produce the result itself.
     */
    public Object doCreateProxy(Class proxyClass, MethodInterceptor interceptor) {
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setInterfaces(new Class[]{proxyClass});
        proxyFactory.addAdvice(interceptor);
        return proxyFactory.getProxy();
    }


    public void registerBean(String beanName, Object proxyObject, Class proxyClass) throws Exception {
        proxyBeanContainer.registerBean(beanName, proxyObject, proxyClass);
    }

    public boolean checkBeanExists(String beanName, Class clazz) {
        return proxyBeanContainer.checkBeanExists(beanName, clazz);
    }

    @Override
    public Map<String, Object> getRegisterBeans() {
        return proxyBeanContainer.getRegisterBeans();
    }

    @Override
    public Object getBean(String beanName) {
        return proxyBeanContainer.getBean(beanName);
    }

    /**
     * Falls back to the shared singleton when no config was injected through the setter. init is
     * called in both cases, including on an injected config.
     */
    protected void prepareJsonCallGlobalConfig() {
        if (jsonCallGlobalConfig == null) {
            jsonCallGlobalConfig = SoaJsonCallGlobalConfig.getInstance();
        }
        jsonCallGlobalConfig.init();
    }

    /**
     * A register that is already set is kept. Both kinds receive the JSON-call config, so
     * prepareJsonCallGlobalConfig must run before this.
     */
    protected void initProxyBeanContainer() {
        if (proxyBeanContainer == null) {
            if (inSpringContext) {
                logger.info("soa proxyBeanContainer use  SpringContextProxyBeanContainer");
                proxyBeanContainer = new SpringContextProxyBeanRegister(applicationContext, jsonCallGlobalConfig);
            } else {
                logger.info("soa proxyBeanContainer use  LocalMemoryProxyBeanContainer");
                proxyBeanContainer = new LocalMemoryProxyBeanRegister(jsonCallGlobalConfig);
            }
        }
    }

    /**
     * The order is required: the config first, then the register that takes it, then
     * initZipkinBean.
     */
    public void afterPropertiesSet() throws Exception {
        prepareJsonCallGlobalConfig();
        initProxyBeanContainer();
        initZipkinBean();
    }

    protected void initZipkinBean() {
        if (inSpringContext) {
        }
    }

    /**
     * Spring calls Aware callbacks before afterPropertiesSet, which is why initProxyBeanContainer
     * sees this flag set and picks the Spring-context register.
     */
    public void setApplicationContext(ApplicationContext pApplicationContext) throws BeansException {
        this.inSpringContext = true;
        applicationContext = pApplicationContext;
    }

    public void destroy() throws Exception {
        if (logger.isInfoEnabled()) {
            logger.info(" SoaProxyClientProvider destroy begin");
        }
        if (logger.isInfoEnabled()) {
            logger.info(" SoaProxyClientProvider destroy end");
        }
    }

    public SoaJsonCallGlobalConfig getJsonCallGlobalConfig() {
        return jsonCallGlobalConfig;
    }

    /**
     * A config set here before afterPropertiesSet is used instead of the singleton and is still
     * passed through init.
     */
    public void setJsonCallGlobalConfig(SoaJsonCallGlobalConfig jsonCallGlobalConfig) {
        this.jsonCallGlobalConfig = jsonCallGlobalConfig;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
