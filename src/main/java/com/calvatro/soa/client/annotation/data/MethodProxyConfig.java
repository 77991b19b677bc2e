/*
 * Holds per-method proxy settings. They are either copied from a SoaMethodClient annotation's
 * timeOut, readTimeout, specificVersion and methodCode values, or set through the public fields
 * after the empty constructor.
 */
package com.calvatro.soa.client.annotation.data;

import com.calvatro.soa.client.annotation.SoaMethodClient;

public class MethodProxyConfig {

    public long timeout ;
    public long readTimeout ;
    public String[] specificVersion;
    public String methodCode;

    /**
     * The no-argument form leaves both timeouts at zero and the version array and method code null
     * until the fields are assigned.
     */
    public MethodProxyConfig(){

    }

    public MethodProxyConfig(SoaMethodClient soaMethodClient) {
        this.timeout = soaMethodClient.timeOut();
        this.readTimeout = soaMethodClient.readTimeout();
        this.specificVersion = soaMethodClient.specificVersion();
        this.methodCode = soaMethodClient.methodCode();
    }

    public long getTimeout() {
        return timeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public String[] getSpecificVersion() {
        return specificVersion;
    }

    public String getMethodCode() {
        return methodCode;
    }
}
