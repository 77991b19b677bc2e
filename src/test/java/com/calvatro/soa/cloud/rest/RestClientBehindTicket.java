package com.calvatro.soa.cloud.rest;

import com.calvatro.architecture.caddy.conjure.ConjureException;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.client.annotation.proxy.RestAnnotationClientProxy;
import com.calvatro.soa.common.dto.RequestService;
import com.calvatro.soa.microservice.MicroserviceProvider;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Test helper: sends a request through RestClient, which the licence check refuses, then does
 * what the proxy would do past the check with what RestClient built.
 */
public final class RestClientBehindTicket {

    /**
     * Runs the request through RestClient, then invokes MicroserviceProvider with the proxy,
     * method and config RestClient built. Throws AssertionError if RestClient succeeds, and
     * rethrows any failure not rooted in ConjureException.
     */
    public static Object call(RequestService request) throws Exception {
        // The lambda cannot assign locals, so it fills this array: proxy, method, config.
        Object[] seen = new Object[3];
        RestClient.observer = (rs, proxy, method, config) -> {
            seen[0] = proxy;
            seen[1] = method;
            seen[2] = config;
        };
        try {
            RestClient.call(request);
            throw new AssertionError("the licence check let the call pass");
        } catch (RuntimeException refused) {
            if (!(ExceptionUtils.getRootCause(refused) instanceof ConjureException)) {
                throw refused;
            }
        } finally {
            // Cleared even when the call fails, so no later test keeps this observer.
            RestClient.observer = null;
        }
        RestAnnotationClientProxy proxy = (RestAnnotationClientProxy) seen[0];
        AnnotationMethodConfig config = (AnnotationMethodConfig) seen[2];
        return MicroserviceProvider.getMicroservice().invoke(proxy.getServiceId(), proxy.getInterfaceName(), proxy.getServiceVersion(),
                (Method) seen[1], request.getMethodParameters(), request.getReturnType(), config, null, config.getMethod(), proxy.getAnnotationBaseConfig());
    }
}
