/*
 * Acts as an AOP method interceptor that turns calls on an annotated client interface into remote
 * JSON calls. Construction only stores configuration; init() builds a RequestConfig from the
 * annotation and global settings and asks the factory for a SoaJsonCall, which invoke() then uses
 * for every call. invoke() applies per-method overrides looked up by signature and encodes each
 * argument to a JSON string with the global codec. It wraps the remote call in the global aspect's
 * before and after hooks and decodes the result to the method's generic return type.
 */
package com.calvatro.soa.client.annotation.proxy;

import com.calvatro.soa.client.OSoaJsonCallFactory;
import com.calvatro.soa.client.SoaJsonCall;
import com.calvatro.soa.client.annotation.config.SoaJsonCallGlobalConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationProxyConfig;
import com.calvatro.soa.client.annotation.data.MethodProxyConfig;
import com.calvatro.soa.client.business.SoaClientExecuteException;
import com.calvatro.soa.common.constants.ServerVersionLocatorPolicy;
import com.calvatro.soa.common.dto.RequestConfig;
import com.calvatro.soa.common.exception.SoaException;
import com.calvatro.soa.common.util.SoaReflectionUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoaAnnotationClientProxy implements MethodInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(SoaAnnotationClientProxy.class);

    private AnnotationBaseConfig annotationBaseConfig;
    private Class proxyClass;
    private String serviceVersion;
    private String beanName;
    /**
     * Left null by the first constructor; the second stores which slot of the config's version and
     * bean-name arrays this proxy uses.
     */
    private Integer index;

    private RequestConfig requestConfig;
    private SoaJsonCall soaJsonCall;

    private SoaJsonCallGlobalConfig jsonCallGlobalConfig;

    /**
     * Guards init so that concurrent or repeated calls build the call object once; it is reset
     * when init fails.
     */
    private AtomicBoolean hasInited = new AtomicBoolean(false);

    public SoaAnnotationClientProxy(AnnotationBaseConfig annotationBaseConfig, String version, String beanName, SoaJsonCallGlobalConfig jsonCallGlobalConfig) {
        this.annotationBaseConfig = annotationBaseConfig;
        this.proxyClass = annotationBaseConfig.getProxyClass();
        this.serviceVersion = version;
        this.beanName = beanName;
        this.jsonCallGlobalConfig = jsonCallGlobalConfig;
    }

    /**
     * Takes this proxy's version and bean name from the config's parallel arrays at index, so one
     * config can back several proxies, one per index; an index past either array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    public SoaAnnotationClientProxy(AnnotationProxyConfig annotationProxyConfig, Integer index, SoaJsonCallGlobalConfig jsonCallGlobalConfig) {
        this.annotationBaseConfig = annotationProxyConfig;
        this.proxyClass = annotationBaseConfig.getProxyClass();
        this.index = index;
        this.serviceVersion = annotationProxyConfig.getServiceVersion()[index];
        this.beanName = annotationProxyConfig.getBeanNames()[index];

        this.jsonCallGlobalConfig = jsonCallGlobalConfig;
    }


    /**
     * Must succeed before invoke, since soaJsonCall stays null until then; compareAndSet lets only
     * the first caller run initJsonCall, and later callers just log.
     */
    public void init() throws SoaException {
        if (hasInited.compareAndSet(false, true)) {
            try {
                initJsonCall();
            } catch (SoaException | RuntimeException e) {
                // a failed init may be tried again
                hasInited.set(false);
                throw e;
            }
        } else {
            logger.info("soa client proxy class :{} has been load", proxyClass);
        }
    }

    private void initJsonCall() throws SoaException {
        initRequestConfig();
        // requestConfig must be built first because it is what the factory receives to create the
        // call.
        soaJsonCall = OSoaJsonCallFactory.getInstance().createSoaJsonCall(requestConfig);
    }


    private void initRequestConfig() {

        // Built only once, so a retry after a failed init reuses the config already built instead
        // of rebuilding it.
        if (requestConfig == null) {

            requestConfig = new RequestConfig();
            requestConfig.setDomainName(annotationBaseConfig.getDomainName());
            requestConfig.setServiceAppName(annotationBaseConfig.getServiceAppName());
            requestConfig.setServiceAppCode(annotationBaseConfig.getServiceAppCode());
            requestConfig.setZkConnectStr(annotationBaseConfig.getZkConnectStr());


            // A blank or missing global client app name falls back to the fixed name
            // jsonProxyCall.
            if (StringUtils.isNotBlank(jsonCallGlobalConfig.getGlobalClientAppName())) {
                requestConfig.setClientAppName(jsonCallGlobalConfig.getGlobalClientAppName());
            } else {
                requestConfig.setClientAppName("jsonProxyCall");
            }


            requestConfig.setServiceName(annotationBaseConfig.getServiceName());
            requestConfig.setServiceVersion(serviceVersion);
            requestConfig.setTimeout(annotationBaseConfig.getTimeout());
            requestConfig.setReadTimeout(annotationBaseConfig.getReadTimeout());
            requestConfig.setGroupNames(annotationBaseConfig.getGroupName());
            requestConfig.setServerVersionLocatorPolicy(annotationBaseConfig.getServerVersionLocatorPolicy());
            requestConfig.setRoutedToBaseService(annotationBaseConfig.isRoutedToBaseService());
            requestConfig.setTarget(annotationBaseConfig.getTarget());
        }


    }


    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {

        Method method = invocation.getMethod();

        // Methods declared by Object, such as toString or hashCode, run on this interceptor itself
        // and never go remote.
        if (method.getDeclaringClass().equals(Object.class)) {
            return method.invoke(this, invocation.getArguments());
        }

        String signature = SoaReflectionUtils.buildMethodSignature(method);
        Map<String, MethodProxyConfig> specialMethodConfig = annotationBaseConfig.getSpecialMethodConfig();
        String callServiceName = annotationBaseConfig.getServiceName();
        String callmethodName = method.getName();
        long timeout = annotationBaseConfig.getTimeout();

        // Overrides apply only when the signature built above matches a key in the special method
        // config.
        if (specialMethodConfig.containsKey(signature)) {
            MethodProxyConfig methodProxyConfig = specialMethodConfig.get(signature);

            String[] specialMethodVersion = methodProxyConfig.getSpecificVersion();

            // Rejects the call when the method is limited to versions that exclude this proxy's
            // version, unless the policy is HIGH_VERSION_PREFERENCE; e.g. specific versions {1.0,
            // 1.1}, serviceVersion 2.0 and any other policy give UnsupportedOperationException,
            // while an empty or null list never rejects.
            if (ArrayUtils.isNotEmpty(specialMethodVersion)
                    && !ArrayUtils.contains(specialMethodVersion, serviceVersion)
                    && annotationBaseConfig.getServerVersionLocatorPolicy() != ServerVersionLocatorPolicy.HIGH_VERSION_PREFERENCE) {

                throw new UnsupportedOperationException("soaClient " + method + " need serviceVersion " + ArrayUtils.toString(specialMethodVersion));
            }

            // A non-blank method code replaces the Java method name as the remote method name.
            if (StringUtils.isNotBlank(methodProxyConfig.getMethodCode())) {
                callmethodName = methodProxyConfig.getMethodCode();
            }

            // Zero means no override; e.g. a method timeout of 0 keeps the service-level value,
            // while 500 replaces it.
            if (methodProxyConfig.getTimeout() != 0L) {
                timeout = methodProxyConfig.getTimeout();
            }
        }

        Object[] objectParams = invocation.getArguments();
        // Each argument becomes one JSON string at the same position, so a call with no arguments
        // sends an empty array; encoding failures are logged and rethrown unwrapped.
        String[] params = new String[objectParams.length];
        try {
            for (int i = 0; i < objectParams.length; i++) {
                Object objectParam = objectParams[i];
                params[i] = jsonCallGlobalConfig.getJsonCallCodec().encode(objectParam);
            }
        } catch (Exception e) {
            logger.error("json call client serialization  error ", e);
            throw e;
        }

        // Starts empty so the after hook still receives a value when the remote call throws.
        String jsonResult = "";

        jsonCallGlobalConfig.getJsonCallAspect().beforeExecution(callServiceName, callmethodName, params);

        // Any exception from the call, including one from a null soaJsonCall before init, is
        // wrapped in SoaClientExecuteException; the after hook runs in every case.
        try {
            jsonResult = soaJsonCall.call(callServiceName, callmethodName, params, timeout);
        } catch (Exception e) {
            throw new SoaClientExecuteException("json call error", e);
        } finally {
            jsonCallGlobalConfig.getJsonCallAspect().afterExecution(callServiceName, callmethodName, params, jsonResult);
        }

        Object result = null;
        // The generic return type keeps type arguments such as List<Foo>, so the codec can decode
        // parameterized results; decoding failures are logged with the payload and type, then
        // rethrown unwrapped.
        Type returnType = method.getGenericReturnType();

        try {
            result = jsonCallGlobalConfig.getJsonCallCodec().decode(jsonResult, returnType);
        } catch (Exception e) {
            logger.error("json call client deSerialization {} to type {} error ", jsonResult, returnType, e);
            throw e;
        }


        return result;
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
}
