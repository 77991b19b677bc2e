package com.calvatro.soa.cloud.rest;

import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.client.annotation.config.SoaJsonCallGlobalConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.client.annotation.data.AnnotationProxyConfig;
import com.calvatro.soa.client.annotation.proxy.RestAnnotationClientProxy;
import com.calvatro.soa.client.util.TypeUtils;
import com.calvatro.soa.common.dto.RequestService;
import com.calvatro.soa.common.util.SoaReflectionUtils;

import io.leangen.geantyref.AnnotationFormatException;
import io.leangen.geantyref.TypeFactory;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {
    private final static Logger log = LoggerFactory.getLogger(RestClient.class);

    /**
     * Package-level view of each call as RestClient hands it to the proxy, whose licence check
     * comes first; it only looks, it cannot answer the call.
     */
    interface Observer {
        void handing(RequestService requestService, RestAnnotationClientProxy proxy, Method method, AnnotationMethodConfig methodConfig);
    }

    static volatile Observer observer;


    /**
     * Builds a one-off REST proxy from the request description alone, with no annotated client
     * bean required: the service name must be a loadable interface class and the method name must
     * exist on it.
     */
    public static Object call(RequestService requestService) {
        SoaServiceClient soaServiceClient = getSoaServiceClient(requestService);
        Class clazz = getClazz(requestService);
        // The annotation is synthesized at runtime so the proxy config can be built exactly as for
        // a statically annotated client.
        AnnotationProxyConfig annotationProxyConfig = new AnnotationProxyConfig(soaServiceClient, clazz, new SoaJsonCallGlobalConfig());
        annotationProxyConfig.setServiceId(requestService.getServiceId());
        // The service path is the simple form of the interface name.
        annotationProxyConfig.setPath(TypeUtils.simpleType(requestService.getServiceName()));
        annotationProxyConfig.setServiceVersion(new String[]{requestService.getServiceVersion()});
        annotationProxyConfig.setContextPath(requestService.getContextPath());
        annotationProxyConfig.setAppendContextPath(requestService.isAppendContextPath());
        // A new proxy is created on every call, so nothing is cached between calls.
        RestAnnotationClientProxy proxy = new RestAnnotationClientProxy(annotationProxyConfig, 0);
        Method method = getMethodByName(clazz, requestService.getMethodName());
        // The config built for the method carries the path the export maps it under: its name, or
        // for an overloaded method the MD5 of its signature.
        AnnotationMethodConfig methodProxyConfig = annotationProxyConfig.getSpecialMethodConfig().get(SoaReflectionUtils.buildMethodSignature(method));
        methodProxyConfig.setMethod(requestService.getMethod());
        Observer current = observer;
        if (current != null) {
            current.handing(requestService, proxy, method, methodProxyConfig);
        }
        try {
            // Checked exceptions from the proxy are rethrown wrapped in RuntimeException, so
            // callers see the cause only through getCause.
            return proxy.invoke(method, requestService.getMethodParameters(), requestService.getReturnType(), methodProxyConfig, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Matches the plain name or the signature, with or without the class name, as
     * SoaReflectionUtils.buildMethodSignature gives it; for a plain name shared by overloaded
     * methods the first one returned by getMethods wins, and that order is not defined.
     */
    private static Method getMethodByName(Class clazz, String name) {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name) || SoaReflectionUtils.buildMethodSignature(method).equals(name)
                    || SoaReflectionUtils.buildMethodSignature(method, true).equals(name)) {
                return method;
            }
        }
        throw new RuntimeException(String.format("类%s中找不到名称为%s的方法", clazz.getName(), name));
    }

    /**
     * An unknown class name surfaces as a RuntimeException wrapping ClassNotFoundException.
     */
    private static Class getClazz(RequestService requestService) {
        Class clazz = null;
        try {
            clazz = Class.forName(requestService.getServiceName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        return clazz;
    }

    private static SoaServiceClient getSoaServiceClient(RequestService requestService) {
        Map<String, Object> annotationParameters = new HashMap<>();
        annotationParameters.put("name", requestService.getServiceId());
        annotationParameters.put("interfaceName", requestService.getServiceName());
        // The long timeout is narrowed to int, so values above Integer.MAX_VALUE wrap around.
        annotationParameters.put("timeout", new Long(requestService.getTimeout()).intValue());
        SoaServiceClient soaServiceClient = null;
        try {
            soaServiceClient = TypeFactory.annotation(SoaServiceClient.class, annotationParameters);
        } catch (AnnotationFormatException e) {
            throw new RuntimeException(e);
        }
        return soaServiceClient;
    }
}
