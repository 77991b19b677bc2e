/*
 * Builds a RequestService for each call and routes it to the REST client, filling in service
 * defaults from a RequestConfig held for the object's lifetime. The execute and call overloads
 * differ only in how they build the request, and every path ends in call(RequestService). That
 * method opens a session scope, completes REST requests from the config, delegates to
 * RestClient.call, and closes the scope. Private helpers build service tags by concatenation and
 * check that a request has a method name and well-formed JSON parameters.
 */
package com.calvatro.soa.client;

import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.soa.cloud.rest.RestClient;
import com.calvatro.soa.common.dto.RequestConfig;
import com.calvatro.soa.common.dto.RequestService;
import com.calvatro.soa.common.exception.InvalidParamException;
import com.calvatro.soa.common.exception.SoaException;
import com.calvatro.soa.common.util.JsonValidator;
import com.calvatro.soa.common.util.SoaUtil;

import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMethod;

public class SoaJsonCall {
    private static Logger LOG = LoggerFactory.getLogger(SoaJsonCall.class);
    /**
     * Set once by the constructor and read on every call for the read timeout, service app name,
     * context path, method, append flag, version, target and group.
     */
    private RequestConfig requestConfig;
    AtomicBoolean hasAnalyseMethodConfig = new AtomicBoolean(false);

    /**
     * Stores the config first, then runs the environment step and then the protocol step.
     */
    protected SoaJsonCall(RequestConfig requestConfig) throws SoaException {
        this.requestConfig = requestConfig;
        initSoaEnv();
        initSoaProtocol();
    }

    private void initSoaEnv() throws SoaException {
    }

    private void initSoaProtocol() throws SoaException {
    }

    public String execute(String methodCode) throws SoaException {
        return execute(methodCode, "");
    }

    /**
     * An empty parameter becomes a null array, not a one-element array holding "": execute("m",
     * "") passes null, while execute("m", "{}") passes {"{}"}. A null parameter throws
     * NullPointerException at length().
     */
    public String execute(String methodCode, String parameter) throws SoaException {
        return execute(methodCode, parameter.length() > 0 ? new String[]{parameter} : null);
    }

    public String execute(String methodCode, String[] parameters) throws SoaException {
        // The timeout is the config's read timeout unboxed with longValue(), so a null read
        // timeout throws here.
        return execute(methodCode, parameters, requestConfig.getReadTimeout().longValue());
    }

    /**
     * Passes the raw object parameters and the expected return type, and returns the result
     * uncast.
     */
    public Object call(String serviceName, String methodName, Object[] parameters, Type returnType, long timeout) throws SoaException {
        RequestService requestService = new RequestService(serviceName, methodName, null, timeout);

        requestService.setMethodParameters(parameters);
        requestService.setReturnType(returnType);

        // A null returnType throws a RuntimeException before any remote call is made.
        if (returnType == null) {
            throw new RuntimeException("returnType 不能为空");
        }
        return call(requestService);
    }

    public String call(String serviceId, String serviceName, String methodName, String[] parameters) throws SoaException {
        // Fixes POST and an empty fourth argument, then casts the result to String, so a
        // non-String result throws ClassCastException.
        RequestService requestService = new RequestService(serviceId, serviceName, methodName, "", RequestMethod.POST, parameters);

        return (String) call(requestService);
    }


    public String execute(String methodCode, String[] parameters, long timeout) throws SoaException {
        RequestService requestService = new RequestService(methodCode, parameters, timeout);
        return (String) call(requestService);
    }


    public Object call(RequestService requestService) throws SoaException {
        Object result = null;

        OdySession.Scope scope = OdySession.newScope();
        try {
            // Only REST requests are dispatched. For any other request, result stays null and null
            // is returned.
            if (requestService.isUseRest()) {
                // A service id set by the caller is kept; only a null or empty one falls back to
                // the configured service app name.
                if (StringUtils.isEmpty(requestService.getServiceId())) {
                    requestService.setServiceId(requestConfig.getServiceAppName());
                }
                // Context path, method, append flag and version are always overwritten from the
                // config, whatever the request carried.
                requestService.setContextPath(requestConfig.getContextPath());
                requestService.setMethod(requestConfig.getMethod());
                requestService.setAppendContextPath(requestConfig.isAppendContextPath());
                requestService.setServiceVersion(requestConfig.getServiceVersion());

                result = RestClient.call(requestService);
            }
        } finally {
            // Runs in finally, so the scope is closed whether RestClient returns or throws.
            scope.close();
        }

        return result;
    }

    private String generateServiceTag(RequestService requestService) {
        return generateServiceTag(requestService.getServiceName(), requestService.getServiceVersion(), requestConfig.getTarget(), requestConfig.getGroupName());
    }

    private String generateMethodTag(RequestService requestService) {
        // Passes null target and group, so the tag is only name plus version.
        return generateServiceTag(requestService.getServiceName(), requestService.getServiceVersion(), null, null);
    }

    /**
     * Joins the parts without separators: name "order", version "1.0", target "prod", blank group
     * gives "order1.0prod". A null name or version is appended as "null".
     */
    private String generateServiceTag(String serviceName, String serviceVersion, String target, String groupName) {
        StringBuilder serviceTag = new StringBuilder();
        serviceTag.append(serviceName).append(serviceVersion);

        if (StringUtils.isNotBlank(target)) {
            serviceTag.append(target);
        }

        if (StringUtils.isNotBlank(groupName)) {
            serviceTag.append(groupName);
        }

        return serviceTag.toString();
    }

    /**
     * A blank method name is rejected first. Then each non-blank parameter must parse as JSON, and
     * the first invalid one is thrown with its text in the message. A null parameter array passes.
     */
    private void validateService(RequestService requestService) throws InvalidParamException {
        if (SoaUtil.isBlankString(requestService.getMethodName())) {
            throw new InvalidParamException("soa json protocol request methodName must not blank!!!");
        }

        JsonValidator jsonValidator = null;
        if (requestService.getParameters() != null) {
            for (String param : requestService.getParameters()) {
                if (!StringUtils.isBlank(param)) {
                    jsonValidator = new JsonValidator();
                    if (!jsonValidator.validate(param)) {
                        throw new InvalidParamException("soa json protocol found invalid json : " + param);
                    }
                    jsonValidator = null;
                }
            }
        }
    }


    protected void releaseResource() throws Exception {
    }
}
