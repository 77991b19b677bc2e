/*
 * Intercepts calls on a proxied interface and turns them into remote calls through the
 * Microservice returned by MicroserviceProvider. Each instance is tied to one service-version
 * index and captures the service id, path, version and bean name from the config at construction.
 * The interceptor entry point runs Object and default methods locally and looks up the method's
 * registered config by signature. It then hands off to the second invoke, which enforces
 * per-method version limits, makes the remote call, and on failure logs and either rethrows or
 * returns null depending on a property.
 */
package com.calvatro.soa.client.annotation.proxy;

import com.alibaba.fastjson.JSON;
import com.calvatro.architecture.caddy.report.AbstractTicketComponent;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentsConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.client.annotation.data.AnnotationProxyConfig;
import com.calvatro.soa.common.util.SoaReflectionUtils;
import com.calvatro.soa.component.OsoaComponentTicket;
import com.calvatro.soa.microservice.Microservice;
import com.calvatro.soa.microservice.MicroserviceProvider;
import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.ProxyMethodInvocation;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;

public class RestAnnotationClientProxy implements MethodInterceptor {

    private static final Logger log = LoggerFactory.getLogger(RestAnnotationClientProxy.class);

    private final Set<String> overrideMethodNameSet = new HashSet<>();

    private final AnnotationBaseConfig annotationBaseConfig;
    private Class proxyClass;
    private String serviceVersion;
    private String beanName;
    private Integer index;
    private String serviceId;
    private String interfaceName;

    private String contextPath;  //接口统一前缀
    private Boolean appendContextPath;

    /**
     * index selects both the version and the bean name, so both arrays must be longer than index
     * or an ArrayIndexOutOfBoundsException is thrown here.
     */
    public RestAnnotationClientProxy(AnnotationProxyConfig annotationProxyConfig, Integer index) {
        annotationBaseConfig = annotationProxyConfig;
        serviceId = annotationProxyConfig.getServiceId();
        interfaceName = annotationProxyConfig.getPath();
        contextPath = annotationProxyConfig.getContextPath();
        appendContextPath = annotationProxyConfig.getAppendContextPath();

        proxyClass = annotationProxyConfig.getProxyClass();
        serviceVersion = annotationProxyConfig.getServiceVersion()[index];
        beanName = annotationProxyConfig.getBeanNames()[index];
    }

    /**
     * Reads the property on each failure. If it is absent the result is false; Boolean.valueOf
     * gives true only for "true" in any letter case, and false for anything else.
     */
    private boolean getIfThrowException() {
        String str = OccPropertiesLoaderUtils.getStringValue("soa.server.annotationCall.throwException");
        return str == null ? false : Boolean.valueOf(str);
    }

    /**
     * Runs before every remote call, before arguments or versions are checked. It calls conjure on
     * the component returned for the current namespace, env and "osoa".
     */
    private void checkTicket() {
        AbstractTicketComponent ticket = OsoaComponentTicket.getInstance(
                OccPropertiesLoaderUtils.getNamespace(),
                OccPropertiesLoaderUtils.getEnv(),
                "osoa");
        ticket.conjure();
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        Method method = invocation.getMethod();
        // 获取返回值类型,需要处理
        Type returnType = method.getGenericReturnType();
        // Object methods run on this interceptor and default interface methods run their own
        // body against the proxy, not remotely.
        if (method.getDeclaringClass().equals(Object.class)) {
            // Object methods such as toString and hashCode run against this interceptor, not the
            // proxy, and never reach the remote service.
            return method.invoke(this, invocation.getArguments());
        }
        if (method.isDefault()) {
            // privateLookupIn with unreflectSpecial runs the interface's own default body bound to
            // the proxy. Any other interface methods it calls therefore come back through this
            // interceptor.
            return MethodHandles.privateLookupIn(method.getDeclaringClass(), MethodHandles.lookup())
                    .unreflectSpecial(method, method.getDeclaringClass())
                    .bindTo(((ProxyMethodInvocation) invocation).getProxy()).invokeWithArguments(args);
        }
        // serviceId is checked on each call rather than in the constructor, so a proxy with no id
        // is created fine and fails only when used.
        if (StringUtils.isEmpty(serviceId)) {
            throw new IllegalArgumentException("serviceId must not be null.");
        }
        // The signature includes the declaring class and parameter types, so overloads with the
        // same name get separate config entries.
        String methodSignature = SoaReflectionUtils.buildMethodSignature(method.getDeclaringClass(), method.getName(), method.getParameterTypes());

        Map<String, AnnotationMethodConfig> specialMethodConfig = annotationBaseConfig.getSpecialMethodConfig();
        // This is thrown before the try block, so the throwException property cannot suppress it.
        if (!specialMethodConfig.containsKey(methodSignature)) {
            log.error("method not register {}", methodSignature);
            throw new RuntimeException("method not register "+methodSignature);
        }
        Map<String, AnnotationArgumentsConfig> methodParameterMapping = annotationBaseConfig.getMethodParameterMapping();
        // May be null when no parameter mapping is registered; it is passed on unchanged.
        AnnotationArgumentsConfig annotationArgumentsConfig = methodParameterMapping.get(methodSignature);
        AnnotationMethodConfig serviceMethodConfig = specialMethodConfig.get(methodSignature);

        return invoke(method, args, returnType, serviceMethodConfig, annotationArgumentsConfig);
    }

    /**
     * Performs the remote call for one method. Callers must pass a non-null
     * annotationMethodConfig, because getSpecificVersion is read from it before any try block.
     */
    public Object invoke(Method method, Object[] args, Type returnType, AnnotationMethodConfig annotationMethodConfig, AnnotationArgumentsConfig annotationArgumentsConfig) throws Exception {
        checkTicket();
        if (args == null) {
            args = new Object[]{};
        }
        // The field itself is overwritten, so a null version becomes "" for this and every later
        // call, and for the version check below.
        if (serviceVersion == null) {
            serviceVersion = "";
        }
        String[] specificVersion = annotationMethodConfig.getSpecificVersion();

        // 指定HTTP METHOD调用
        RequestMethod requestMethod = annotationMethodConfig.getMethod();

        // An empty specificVersion means there is no restriction. For example, with
        // specificVersion {"1.0"} and serviceVersion "2.0", the call throws
        // UnsupportedOperationException without contacting the service.
        if (ArrayUtils.isNotEmpty(specificVersion) && !ArrayUtils.contains(specificVersion, this.serviceVersion)) {
            throw new UnsupportedOperationException("soaServiceClient " + method.getName() + " need serviceVersion " + ArrayUtils.toString(specificVersion));
        }
        try {
            Microservice microservice = MicroserviceProvider.getMicroservice();
            // When no Microservice is available, null is returned without logging or throwing.
            if(microservice == null){
                return null;
            }
            return microservice.invoke(serviceId,interfaceName,serviceVersion,
                     method,  args, returnType, annotationMethodConfig, annotationArgumentsConfig,requestMethod,annotationBaseConfig);
        } catch (Exception e) {
            // Arguments are serialized with fastjson only for the log. Because e is the last
            // argument, SLF4J logs it as the exception with its stack trace rather than filling a
            // placeholder.
            log.error(e.getMessage() + " request serviceId=>{} interfaceName=>{} serviceVersion=>{} request body={}",
                    serviceId,
                    interfaceName,
                    serviceVersion,
                    JSON.toJSONString(args),
                    e);
            // The original exception is rethrown only when the property is "true". Otherwise it is
            // swallowed and the method returns null.
            if (getIfThrowException()) {
                throw e;
            }
        }
        return null;
    }

    public Set<String> getOverrideMethodNameSet() {
        return overrideMethodNameSet;
    }

    public AnnotationBaseConfig getAnnotationBaseConfig() {
        return annotationBaseConfig;
    }

    public Class getProxyClass() {
        return proxyClass;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public String getBeanName() {
        return beanName;
    }

    public Integer getIndex() {
        return index;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getContextPath() {
        return contextPath;
    }

    public Boolean getAppendContextPath() {
        return appendContextPath;
    }

    public void setProxyClass(final Class proxyClass) {
        this.proxyClass = proxyClass;
    }

    public void setServiceVersion(final String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public void setBeanName(final String beanName) {
        this.beanName = beanName;
    }

    public void setIndex(final Integer index) {
        this.index = index;
    }

    public void setServiceId(final String serviceId) {
        this.serviceId = serviceId;
    }

    public void setInterfaceName(final String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setContextPath(final String contextPath) {
        this.contextPath = contextPath;
    }

    public void setAppendContextPath(final Boolean appendContextPath) {
        this.appendContextPath = appendContextPath;
    }
}
