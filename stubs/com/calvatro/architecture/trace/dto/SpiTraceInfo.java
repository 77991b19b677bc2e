// Stand-in for the maker's tracing library (com.calvatro.architecture.trace.dto.SpiTraceInfo):
// one trace record of a remote call; not the real library.
package com.calvatro.architecture.trace.dto;

import com.calvatro.architecture.trace.constant.Kind;
import com.calvatro.architecture.trace.constant.LogType;

public class SpiTraceInfo {

    private LogType logType;
    private Kind kind;
    private String name;
    private String serviceName;
    private String methodName;
    private String requestHost;
    private boolean genericRpcCall;
    private Object[] inPermitParamArr;
    private Throwable throwable;

    public LogType getLogType() {
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getRequestHost() {
        return requestHost;
    }

    public void setRequestHost(String requestHost) {
        this.requestHost = requestHost;
    }

    public boolean isGenericRpcCall() {
        return genericRpcCall;
    }

    public void setGenericRpcCall(boolean genericRpcCall) {
        this.genericRpcCall = genericRpcCall;
    }

    public Object[] getInPermitParamArr() {
        return inPermitParamArr;
    }

    public void setInPermitParamArr(Object[] inPermitParamArr) {
        this.inPermitParamArr = inPermitParamArr;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
