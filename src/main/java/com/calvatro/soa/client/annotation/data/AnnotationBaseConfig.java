package com.calvatro.soa.client.annotation.data;

import com.calvatro.soa.client.annotation.SoaServiceClient;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

/**
 * Settings shared by every proxy built for one SoaServiceClient interface: the annotation, the
 * proxied class, the Spring context it runs in, and the per-method configs keyed by method
 * signature.
 */
public abstract class AnnotationBaseConfig {

    protected ApplicationContext applicationContext;

    protected Environment environment;

    /**
     * Raw Class of the proxied interface; there is no setter, so subclasses assign it together
     * with soaServiceClient.
     */
    protected Class proxyClass;

    protected SoaServiceClient soaServiceClient;

    /**
     * 方法签名 -> 方法配置
     */
    protected Map<String, AnnotationMethodConfig> specialMethodConfig = new HashMap<>();

    /**
     * 方法签名 -> 参数配置；值可以为 null，所以不能使用 ConcurrentHashMap
     */
    protected Map<String, AnnotationArgumentsConfig> methodParameterMapping = new HashMap<>();

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Class getProxyClass() {
        return proxyClass;
    }

    public SoaServiceClient getSoaServiceClient() {
        return soaServiceClient;
    }

    /**
     * Returns the live map, not a copy, so entries put through it are seen by every proxy sharing
     * this config. It is a plain HashMap, so fill it before several threads call the proxies.
     */
    public Map<String, AnnotationMethodConfig> getSpecialMethodConfig() {
        return specialMethodConfig;
    }

    /**
     * Values may be null, so use containsKey to tell a null entry from an unknown signature.
     */
    public Map<String, AnnotationArgumentsConfig> getMethodParameterMapping() {
        return methodParameterMapping;
    }
}
