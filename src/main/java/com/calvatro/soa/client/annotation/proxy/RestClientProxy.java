/*
 * Turns each call on an interface proxy into a RequestService and returns whatever RestClient.call
 * produces. The ClientProfile supplies the service, HTTP method, context path, version and
 * timeout. The call itself supplies the method name, arguments and generic return type.
 */
package com.calvatro.soa.client.annotation.proxy;

import com.calvatro.soa.cloud.mvc.mapping.ClassOverrideInfo;
import com.calvatro.soa.cloud.rest.RestClient;
import com.calvatro.soa.common.dto.ClientProfile;
import com.calvatro.soa.common.dto.RequestService;
import com.calvatro.soa.common.util.SoaReflectionUtils;
import com.calvatro.soa.common.util.StringUtils;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class RestClientProxy implements MethodInterceptor {
    private final ClientProfile clientProfile;
    private final String interfaceName;

    /**
     * Built once from the interface class in the constructor. Its getOverrideMethod names decide
     * which methods are sent by signature instead of by bare name.
     */
    ClassOverrideInfo classOverrideInfo;

    public RestClientProxy(ClientProfile clientProfile, Class interfaceClass) {
        this.clientProfile = clientProfile;
        this.interfaceName = interfaceClass.getName();
        this.classOverrideInfo = new ClassOverrideInfo(interfaceClass);
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        RequestService requestService = new RequestService();
        // A non-empty service app name takes precedence; otherwise the profile's service id is
        // used as the target.
        requestService.setServiceId(StringUtils.isEmpty(clientProfile.getServiceAppName()) ? clientProfile.getServiceId() : clientProfile.getServiceAppName());
        requestService.setServiceName(interfaceName);
        requestService.setMethod(clientProfile.getMethod());
        Method method = invocation.getMethod();
        String methodName = method.getName();
        // Names found in getOverrideMethod are replaced by the signature from
        // buildMethodSignature(method, false). All other methods are sent under their plain name.
        if (classOverrideInfo.getOverrideMethod().contains(methodName)) {
            methodName = SoaReflectionUtils.buildMethodSignature(method, false);
        }

        requestService.setMethodName(methodName);
        requestService.setMethodParameters(invocation.getArguments());
        requestService.setContextPath(clientProfile.getContextPath());
        requestService.setAppendContextPath(clientProfile.isAppendContextPath());
        requestService.setServiceVersion(clientProfile.getServiceVersion());
        requestService.setTimeout(clientProfile.getTimeout());
        // The generic return type is passed along so RestClient.call can build a result matching
        // the interface method, including type parameters.
        requestService.setReturnType(invocation.getMethod().getGenericReturnType());

        return RestClient.call(requestService);
    }
}
