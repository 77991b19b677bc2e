package com.calvatro.soa.cloud.rest;

import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.client.annotation.config.SoaJsonCallGlobalConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.client.annotation.data.AnnotationProxyConfig;
import com.calvatro.soa.client.annotation.proxy.RestAnnotationClientProxy;
import com.calvatro.soa.client.util.TypeUtils;
import com.calvatro.soa.common.dto.RequestService;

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
        // The service path is the simple form of the interface name, while the method path is the
        // raw method name.
        annotationProxyConfig.setPath(TypeUtils.simpleType(requestService.getServiceName()));
        annotationProxyConfig.setServiceVersion(new String[]{requestService.getServiceVersion()});
        // A new proxy is created on every call, so nothing is cached between calls.
        RestAnnotationClientProxy proxy = new RestAnnotationClientProxy(annotationProxyConfig, 0);
        AnnotationMethodConfig methodProxyConfig = new AnnotationMethodConfig();
        methodProxyConfig.setMethod(requestService.getMethod());
        methodProxyConfig.setPath(requestService.getMethodName());
        Method method = getMethodByName(clazz, requestService.getMethodName());
        try {
            // Checked exceptions from the proxy are rethrown wrapped in RuntimeException, so
            // callers see the cause only through getCause.
            return proxy.invoke(method, requestService.getMethodParameters(), requestService.getReturnType(), methodProxyConfig, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Matches on name only, so for overloaded methods the first one returned by getMethods wins,
     * and that order is not defined.
     */
    private static Method getMethodByName(Class clazz, String name) {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name)) {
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
