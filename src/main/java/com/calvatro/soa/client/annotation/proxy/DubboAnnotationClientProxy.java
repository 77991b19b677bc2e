/*
 * Turns calls on an annotated client interface into Dubbo generic invocations that carry JSON
 * strings. Each instance is an AOP MethodInterceptor bound to one service version, and init must
 * run before invoke: init builds, or reuses from a static cache shared by all instances, a
 * ReferenceBean<GenericService> and keeps its generic service. invoke enforces per-method version
 * limits, looks up declared parameter type names, encodes the arguments with the global JSON
 * codec, calls $invoke and decodes the returned string to the method's generic return type.
 * Registry, consumer, monitor, application and module configs come from Spring beans or Dubbo Boot
 * properties, falling back to the global JSON call config.
 */
package com.calvatro.soa.client.annotation.proxy;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.MethodConfig;
import com.alibaba.dubbo.config.ModuleConfig;
import com.alibaba.dubbo.config.MonitorConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.spring.ReferenceBean;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.alibaba.dubbo.spring.boot.DubboProperties;
import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.client.annotation.config.SoaJsonCallGlobalConfig;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentsConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.client.annotation.data.AnnotationProxyConfig;
import com.calvatro.soa.client.annotation.util.AnnotationUtil;
import com.calvatro.soa.client.boot.DubboPropertiesSupport;
import com.calvatro.soa.client.business.SoaClientExecuteException;
import com.calvatro.soa.client.util.DubboConfigUtil;
import com.calvatro.soa.common.util.SoaEnv;
import com.calvatro.soa.common.util.SoaReflectionUtils;
import com.calvatro.soa.common.util.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class DubboAnnotationClientProxy implements MethodInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(DubboAnnotationClientProxy.class);
    /**
     * Keyed "group/interface:version"; for example group "" with interface "com.x.Foo" and version
     * "1.0" gives "/com.x.Foo:1.0". Proxies with an equal key share one reference, and no code
     * here removes entries.
     */
    public static final ConcurrentMap<String,ReferenceBean<GenericService>> referenceConfigs = new ConcurrentHashMap<>();
    private AnnotationBaseConfig annotationBaseConfig;
    private Class proxyClass;
    private String serviceVersion;
    private String beanName;
    /**
     * Index into the AnnotationProxyConfig arrays that supplied the version and bean name; stays
     * null when the first constructor is used.
     */
    private Integer index;
    /**
     * Null until initDubboProxy runs; an invoke before init fails at the remote call and surfaces
     * as SoaClientExecuteException.
     */
    GenericService genericService;
    ReferenceBean<GenericService> referenceBean;
    private SoaJsonCallGlobalConfig jsonCallGlobalConfig;
    private ApplicationContext applicationContext;
    /**
     * Guards customizeConfig so the global consumer and application configs are adjusted at most
     * once per proxy instance.
     */
    private AtomicBoolean hasCustomConfig = new AtomicBoolean(false);
    /**
     * Set once in the constructor when a context exists and Dubbo Spring Boot is detected; when
     * non-null it switches the named getBean from Spring lookup to property parsing.
     */
    private DubboProperties dubboProperties;
    /**
     * Makes init run initDubboProxy once per instance; later calls only log.
     */
    private AtomicBoolean hasInited = new AtomicBoolean(false);

    /**
     * @param annotationBaseConfig 注解配置信息
     * @param version 当前版本信息
     * @param beanName 当前bean Name 名称
     */
    public DubboAnnotationClientProxy(AnnotationBaseConfig annotationBaseConfig, String version, String beanName, SoaJsonCallGlobalConfig jsonCallGlobalConfig) {
        this.annotationBaseConfig = annotationBaseConfig;
        this.serviceVersion = version;
        this.beanName = beanName;
        this.applicationContext = annotationBaseConfig.getApplicationContext();
        this.jsonCallGlobalConfig = jsonCallGlobalConfig;
        this.proxyClass = annotationBaseConfig.getProxyClass();
        // Must follow the applicationContext assignment, since the lookup is skipped when the
        // context is null.
        prepareDubboPropertiesInfo();
    }

    /**
     * Builds one proxy per version of a multi-version client; index must be valid for both the
     * version array and the bean-name array, or an ArrayIndexOutOfBoundsException is thrown here.
     */
    public DubboAnnotationClientProxy(AnnotationProxyConfig annotationProxyConfig, Integer index, SoaJsonCallGlobalConfig jsonCallGlobalConfig) {
        this.annotationBaseConfig = annotationProxyConfig;
        this.index = index;
        this.serviceVersion = annotationProxyConfig.getServiceVersion()[index];
        this.beanName = annotationProxyConfig.getBeanNames()[index];
        this.applicationContext = annotationBaseConfig.getApplicationContext();
        this.jsonCallGlobalConfig = jsonCallGlobalConfig;
        this.proxyClass = annotationBaseConfig.getProxyClass();
        prepareDubboPropertiesInfo();
    }

    /**
     * DubboProperties is fetched by type, so a missing or ambiguous bean leaves it null and
     * getBean keeps using plain Spring lookup.
     */
    private void prepareDubboPropertiesInfo() {
        if (applicationContext != null && SoaEnv.isInDubboSpringBoot()) {
            dubboProperties = this.getBean(applicationContext,DubboProperties.class);
        }
    }

    public void init() {
        if (hasInited.compareAndSet(false, true)) {
            initDubboProxy();
        } else {
            logger.info("soa client proxy class :{} has been load",proxyClass);
        }

    }

    /**
     * Runs per call on the client proxy: version check, argument encoding, generic call inside a
     * session scope, then decoding of the JSON result.
     */
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        // equals, hashCode and toString run locally against this interceptor instead of going to
        // the provider.
        if (method.getDeclaringClass().equals(Object.class)) {
            return method.invoke(this, invocation.getArguments());
        }
        // The signature is the key into both the special-method map and the parameter-mapping map.
        String signature = SoaReflectionUtils.buildMethodSignature(method);
        Map<String, AnnotationMethodConfig> specialMethodConfig = annotationBaseConfig.getSpecialMethodConfig();
        if (specialMethodConfig.containsKey(signature)) {
            AnnotationMethodConfig methodProxyConfig = specialMethodConfig.get(signature);
            //检测版本进行方法拦截，防止调用 不在注解定义中的版本,只有指定指定了版本信息的方法才进行此判断
            String[] specialMethodVersion = methodProxyConfig.getSpecificVersion();
            // For example specificVersion {"1.0","2.0"} with serviceVersion "3.0" throws, while a
            // null or empty array lets every version through.
            if (ArrayUtils.isNotEmpty(specialMethodVersion)
                    && !ArrayUtils.contains(specialMethodVersion,serviceVersion)) {
                throw new UnsupportedOperationException("soaClient "+method+" need serviceVersion "+ArrayUtils.toString(specialMethodVersion));
            }
        }
        Map<String, AnnotationArgumentsConfig> methodParameterMapping = annotationBaseConfig.getMethodParameterMapping();
        // Stays null when no mapping exists for the signature, and null is then passed as the type
        // list to $invoke.
        String[] parameterTypes = null;
        if (methodParameterMapping.containsKey(signature)) {
            AnnotationArgumentsConfig argumentsConfig = methodParameterMapping.get(signature);
            if (argumentsConfig != null) {
                parameterTypes = argumentsConfig.getParamTypes();
            }
        }

        //参数检测
        Object[] objectParams = invocation.getArguments();
        checkParams(objectParams,signature);

        Object params[] = new Object[objectParams.length];

        try {
            for (int i = 0; i < objectParams.length; i++) {
                Object objectParam = objectParams[i];
                // Outside Ali Tomcat each argument becomes the codec's encoded form; inside it the
                // raw objects are passed unchanged.
                if (!SoaEnv.isInAliTomcat()) {
                    params[i] = jsonCallGlobalConfig.getJsonCallCodec().encode(objectParam);
                } else {
                    params[i] = objectParam;
                }
            }
        } catch (Exception e) {
            logger.error( "json call client serialization  error ",e);
            throw e;
        }


        // A null result from the provider replaces this default with null, which is then handed to
        // the codec.
        String jsonResult = "";

        // The scope is opened before the thread is marked and closed in finally, whether $invoke
        // returns or throws.
        OdySession.Scope scope = OdySession.newScope();
        try {
            OdySession.markGenricRpcRequestThread();
            Object result = genericService.$invoke(method.getName(), parameterTypes, params);
            // Only String or null is accepted; any other type means the provider did not return
            // JSON text.
            if (result != null && ! (result instanceof String)) {
                throw new SoaClientExecuteException("ensure provider contains ody-generic filter"+result.getClass());
            }
             jsonResult = (String) result;

        } catch (Exception e) {
            // Every failure in this block, including the type check above and a missing
            // genericService, is wrapped as SoaClientExecuteException.
            throw new SoaClientExecuteException("json call error",e);
        }finally {
            scope.close();
        }
        Object result = null;
        // The generic type is used so that, for example, List<Foo> decodes to Foo elements rather
        // than raw maps.
        Type returnType = method.getGenericReturnType();
        try {
            result = jsonCallGlobalConfig.getJsonCallCodec().decode(jsonResult,returnType);
        } catch (Exception e) {
            logger.error( "json call client deSerialization {} to type {} error ",jsonResult,returnType,e);
            throw new SoaClientExecuteException("soa jsonCall json convert error",e);
        }

        return result;
    }

    private void checkParams(Object[] objectParams, String signature) {

    }


    /**
     * 该方法用来初始化规格化SOA元数据
     */
    protected void initDubboProxy() {
        SoaServiceClient dubboServiceClient = annotationBaseConfig.getSoaServiceClient();

        // Runs before the reference is built so the global consumer and application configs are
        // adjusted before the reference is set up with them.
        customizeConfig();
        String interfaceName;
        // Precedence: interfaceName, then serviceName, then the proxy class name, which is allowed
        // only when the proxy class is an interface.
        if (!"".equals(dubboServiceClient.interfaceName())) {
            interfaceName = dubboServiceClient.interfaceName();
        } else if (!"".equals(dubboServiceClient.serviceName())) {
            interfaceName = dubboServiceClient.serviceName();
        } else {
            if (!proxyClass.isInterface()) {
                throw new IllegalStateException("The @Reference undefined interfaceClass or interfaceName, and the property type "
                        + proxyClass + " is not a interface.");
            }
            interfaceName = proxyClass.getName();
        }
        String key = dubboServiceClient.group()+"/" + interfaceName + ":" + serviceVersion;

        // Lookup and insert are separate steps, so two threads may each build a reference;
        // putIfAbsent keeps the first and the re-read below makes both use it.
        ReferenceBean<GenericService> referenceConfig = referenceConfigs.get(key);
        if (referenceConfig == null) {
            referenceConfig = new ReferenceBean<>();
            // Copies the annotation's attributes onto the new reference before method configs and
            // version are applied.
            AnnotationUtil.appendAnnotation(annotationBaseConfig.getSoaServiceClient().getClass(), annotationBaseConfig.getSoaServiceClient(), referenceConfig);

            List<MethodConfig> methodConfigs = new ArrayList<>();
            // One MethodConfig per special-method entry, carrying its timeout, retries, merger,
            // validation and load balance.
            for (AnnotationMethodConfig annotationMethodConfig : annotationBaseConfig.getSpecialMethodConfig().values()) {
                MethodConfig methodConfig = new MethodConfig();
                methodConfig.setName(annotationMethodConfig.getName());
                methodConfig.setTimeout(annotationMethodConfig.getTimeout());
                methodConfig.setRetries(annotationMethodConfig.getRetries());
                methodConfig.setMerger(annotationMethodConfig.getMerger());
                methodConfig.setValidation(annotationMethodConfig.getValidation());
                methodConfig.setLoadbalance(annotationMethodConfig.getLoadbalance());
                methodConfigs.add(methodConfig);
            }
            referenceConfig.setMethods(methodConfigs);
            DubboConfigUtil.modifyReferenceConfig(referenceConfig,serviceVersion,annotationBaseConfig.getSoaServiceClient().timeout(),true);
            referenceConfig.setInterface(interfaceName);

            // Without a context no registry, consumer, monitor, application or module is set and
            // afterPropertiesSet is not called.
            if (applicationContext != null) {
                referenceConfig.setApplicationContext(applicationContext);
                List<RegistryConfig> registryConfigs = getBean(applicationContext,dubboServiceClient.registry(), RegistryConfig.class);
                // Global registries are used only when none were resolved and the global list is
                // non-empty; otherwise the resolved list is set even if empty.
                if (CollectionUtils.isEmpty(registryConfigs) && CollectionUtils.isNotEmpty(jsonCallGlobalConfig.getRegistryConfigs())) {
                    referenceConfig.setRegistries(jsonCallGlobalConfig.getRegistryConfigs());
                } else {
                    referenceConfig.setRegistries(registryConfigs);
                }

                // For consumer, monitor, application and module, a resolved bean wins and the
                // global config is the fallback; if both are null the reference keeps its own
                // value.
                ConsumerConfig configFromSpring = getBean(applicationContext,dubboServiceClient.consumer(), ConsumerConfig.class);
                if (configFromSpring != null) {
                    referenceConfig.setConsumer(configFromSpring);
                } else if (jsonCallGlobalConfig.getConsumerConfig() != null) {
                    referenceConfig.setConsumer(jsonCallGlobalConfig.getConsumerConfig());
                }

                MonitorConfig monitorConfig = getBean(applicationContext,dubboServiceClient.monitor(), MonitorConfig.class);
                if (monitorConfig != null) {
                    referenceConfig.setMonitor(monitorConfig);
                } else if (jsonCallGlobalConfig.getMonitorConfig() != null) {
                    referenceConfig.setMonitor(jsonCallGlobalConfig.getMonitorConfig());
                }

                ApplicationConfig applicationConfig = getBean(applicationContext,dubboServiceClient.application(), ApplicationConfig.class);
                if (applicationConfig != null) {
                    referenceConfig.setApplication(applicationConfig);
                } else if (jsonCallGlobalConfig.getApplicationConfig() != null) {
                    referenceConfig.setApplication(jsonCallGlobalConfig.getApplicationConfig());
                }

                ModuleConfig moduleConfig = getBean(applicationContext,dubboServiceClient.module(), ModuleConfig.class);
                if (moduleConfig != null) {
                    referenceConfig.setModule(moduleConfig);
                } else if (jsonCallGlobalConfig.getModuleConfig() != null) {
                    referenceConfig.setModule(jsonCallGlobalConfig.getModuleConfig());
                }
                // Runtime exceptions pass through unchanged; checked ones become
                // IllegalStateException with the same message.
                try {
                    referenceConfig.afterPropertiesSet();
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
            referenceConfigs.putIfAbsent(key,referenceConfig);

            referenceConfig = referenceConfigs.get(key);

        }
        // Both fields come from the cached instance, so every proxy with the same key calls
        // through one GenericService.
        referenceBean = referenceConfig;
        genericService = referenceConfig.get();
        // Snapshot of the global configs into the protected fields, taken after the reference is
        // in place.
        applicationConfig = jsonCallGlobalConfig.getApplicationConfig();
        consumerConfig = jsonCallGlobalConfig.getConsumerConfig();
        moduleConfig = jsonCallGlobalConfig.getModuleConfig();
        registryConfigs = jsonCallGlobalConfig.getRegistryConfigs();
    }




    private void populateReferenceConfig(ReferenceBean<GenericService> referenceConfig) {
        if (SoaEnv.isInDubboSpringBoot()) {
            DubboProperties dubboProperties = getBean(applicationContext, DubboProperties.class);
            if (dubboProperties != null) {
                populateReferenceConfig(referenceConfig,dubboProperties);
            }
        }

    }

    private void populateReferenceConfig(ReferenceBean<GenericService> referenceConfig, DubboProperties dubboProperties) {

    }


    /**
     * Filled only at the end of initDubboProxy from the global JSON call config.
     */
    protected ApplicationConfig applicationConfig;

    protected ConsumerConfig consumerConfig;

    protected ModuleConfig moduleConfig;

    protected List<RegistryConfig> registryConfigs;

    protected MonitorConfig monitorConfig;

    /**
     * Runs its body once per instance; a null global config makes that single run a no-op.
     */
    private void customizeConfig() {
        if (hasCustomConfig.compareAndSet(false, true)) {
            if (jsonCallGlobalConfig != null) {
                DubboConfigUtil.modifyConsumerConfig(jsonCallGlobalConfig.getConsumerConfig());
                DubboConfigUtil.modifyApplicationConfig(jsonCallGlobalConfig.getApplicationConfig());
            }

        }

    }

    /**
     * Each name is resolved on its own and failed lookups are dropped; with null or no names a
     * single lookup with an empty name is made, which on the Spring path yields null and so an
     * empty list.
     */
    public <T> List<T> getBean(ApplicationContext applicationContext,String[] beanNames,Class<T> clazz) {
        List<T> result = new ArrayList<>();
        if (beanNames != null && beanNames.length > 0) {
            for (String beanName : beanNames) {
                T t = getBean(applicationContext, beanName, clazz);
                if (t != null) {
                    result.add(t);
                }
            }
        } else {
            T bean = getBean(applicationContext, "", clazz);
            if (bean != null) {
                result.add(bean);
            }
        }
        return result;
    }

    /**
     * Under Dubbo Spring Boot with properties loaded, the config is parsed from properties for the
     * given name; otherwise a named Spring bean is fetched.
     */
    public <T> T getBean(ApplicationContext applicationContext,String beanName,Class<T> clazz) {
        try {
            if (SoaEnv.isInDubboSpringBoot() && dubboProperties != null) {
                DubboPropertiesSupport dubboPropertiesSupport = new DubboPropertiesSupport();

                Object configFromDubboProperties = null;
                // isAssignableFrom matches when clazz is the config class or a supertype of it, so
                // a type outside these branches leaves the result null.
                if (clazz.isAssignableFrom(ApplicationConfig.class)) {
                    configFromDubboProperties = dubboPropertiesSupport.parseApplication(null,dubboProperties,applicationContext.getEnvironment(),"application");
                } else if (clazz.isAssignableFrom(ModuleConfig.class)) {
                    configFromDubboProperties = dubboPropertiesSupport.parseModule(beanName,dubboProperties,applicationContext.getEnvironment(),"module");
                } else if (clazz.isAssignableFrom(ConsumerConfig.class)) {
                    configFromDubboProperties = dubboPropertiesSupport.parseConsumer(beanName,dubboProperties,applicationContext.getEnvironment(),"consumer");
                } else if (clazz.isAssignableFrom(RegistryConfig.class)) {
                    configFromDubboProperties = dubboPropertiesSupport.parseRegistry(beanName,dubboProperties,applicationContext.getEnvironment(),"registry");
                } else if (clazz.isAssignableFrom(MonitorConfig.class)) {
                    configFromDubboProperties = dubboPropertiesSupport.parseMonitor(beanName,dubboProperties,applicationContext.getEnvironment(),"monitor");
                } else if (clazz.isAssignableFrom(ConsumerConfig.class)) {
                    configFromDubboProperties = dubboPropertiesSupport.parseConsumer(beanName,dubboProperties,applicationContext.getEnvironment(),"consumer");
                }
                // The parsed object is cast unchecked; callers pass the config class that matches
                // the branch.
                return (T) configFromDubboProperties;
            } else {
                // A blank name returns null here; no by-type lookup is tried on this path.
                if (StringUtils.isNotBlank(beanName)) {
                    return applicationContext.getBean(beanName, clazz);
                }
            }
        } catch (Exception e) {
            // Every lookup or parsing failure is logged and turned into null, so callers fall back
            // to the global config.
            logger.error(" can not found bean:{} class:{} in spring context , will ignore it ",beanName,clazz);
            return null;
        }
        return null;
    }

    /**
     * Spring throws when no bean or more than one bean of the type exists; both cases return null
     * here.
     */
    public <T> T getBean(ApplicationContext applicationContext, Class<T> clazz) {
        try {
            return applicationContext.getBean(clazz);
        } catch (Exception e) {
            logger.error(" can not found class:{} in spring context , will ignore it ",clazz);
            return null;
        }
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    /**
     * Changing the version after init affects only the version check in invoke, not the reference
     * already built or its cache key.
     */
    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public Class getProxyClass() {
        return proxyClass;
    }

    public void setProxyClass(Class proxyClass) {
        this.proxyClass = proxyClass;
    }
}
