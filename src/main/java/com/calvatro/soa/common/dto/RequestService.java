/*
 * Mutable description of one call, filled by constructors or setters and read by the invoking
 * code. Arguments can be held in two forms, JSON strings and objects, and getMethodParameters()
 * prefers the object form once it is set. Calls start as REST: method is POST and useRest and
 * appendContextPath are true, but the six-argument constructor replaces method with its argument,
 * even with null.
 */
package com.calvatro.soa.common.dto;

import java.lang.reflect.Type;

import org.springframework.web.bind.annotation.RequestMethod;

/*
 * 一次服务调用的描述：调用哪个服务的哪个方法、参数、超时及 restful 相关配置
 */
public class RequestService {

    private String serviceId;
    private String serviceName;
    private String methodName;
    private String serviceVersion;
    private String[] parameters;// json 格式的参数
    private Object[] methodParameters;// 对象参数
    private Type returnType;
    private long timeout;
    private RequestMethod method = RequestMethod.POST;//restful方法
    private String contextPath;//restful context 路径
    private boolean appendContextPath = true;
    private boolean useRest = true;// 是否走 restful 调用

    public RequestService() {
    }

    /**
     * methodCode 为 "服务名.方法名"，如 "com.x.HelloService.sayHello"，按最后一个 '.' 拆分；
     * 不含 '.' 时整体作为方法名，服务名留空
     */
    public RequestService(String methodCode, String[] parameters, long timeout) {
        // Example: "com.x.HelloService.sayHello" has its last '.' at index 18, giving serviceName
        // "com.x.HelloService" and methodName "sayHello"; a null methodCode leaves both names
        // null, and a trailing dot as in "a.b." gives an empty method name.
        int off = methodCode == null ? -1 : methodCode.lastIndexOf('.');
        if (off >= 0) {
            this.serviceName = methodCode.substring(0, off);
            this.methodName = methodCode.substring(off + 1);
        } else {
            this.methodName = methodCode;
        }
        this.parameters = parameters;
        this.timeout = timeout;
    }

    /**
     * Takes both names as given with no splitting; serviceId, serviceVersion and returnType stay
     * null.
     */
    public RequestService(String serviceName, String methodName, String[] parameters, long timeout) {
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.parameters = parameters;
        this.timeout = timeout;
    }

    /**
     * Leaves timeout at 0 and assigns method directly, so passing null drops the POST default.
     */
    public RequestService(String serviceId, String serviceName, String methodName, String serviceVersion,
                          RequestMethod method, String[] parameters) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.serviceVersion = serviceVersion;
        this.method = method;
        this.parameters = parameters;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public String[] getParameters() {
        return parameters;
    }

    /**
     * 未设置对象参数时，以 json 格式的参数作为调用参数
     */
    public Object[] getMethodParameters() {
        // Example: with only parameters {"1"} set, this returns that same String[] array, not a
        // copy, so callers see the JSON-form arguments.
        return methodParameters != null ? methodParameters : parameters;
    }

    public void setMethodParameters(Object[] methodParameters) {
        this.methodParameters = methodParameters;
    }

    public Type getReturnType() {
        return returnType;
    }

    public void setReturnType(Type returnType) {
        this.returnType = returnType;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public void setMethod(RequestMethod method) {
        this.method = method;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public boolean isAppendContextPath() {
        return appendContextPath;
    }

    public void setAppendContextPath(boolean appendContextPath) {
        this.appendContextPath = appendContextPath;
    }

    public boolean isUseRest() {
        return useRest;
    }

    public void setUseRest(boolean useRest) {
        this.useRest = useRest;
    }
}
