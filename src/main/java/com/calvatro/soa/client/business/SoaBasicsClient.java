/*
 * Client whose generateRequestConfig returns null, so the superclass constructor builds nothing
 * and the config-taking constructors finish setup with initSoaJsonCall. The deprecated
 * two-argument constructor never gets a SoaJsonCall, so its dispatched calls fail with
 * SoaClientExecuteException.
 */
package com.calvatro.soa.client.business;

import com.calvatro.soa.common.dto.RequestConfig;

public class SoaBasicsClient extends AbstractSoaClient {

    /**
     * @param timeout
     * @param zkConnectStr
     */
    @Deprecated
    public SoaBasicsClient(long timeout, String zkConnectStr) {
        super(timeout, zkConnectStr);
    }

    public SoaBasicsClient(long timeout,String zkServerAddr,RequestConfig requestConfig) {
        super(timeout, zkServerAddr);
        // The supplied config object is changed in place so that its timeout and connect string
        // match the constructor arguments.
        requestConfig.setTimeout(timeout);
        requestConfig.setZkConnectStr(zkServerAddr);
        this.initSoaJsonCall(requestConfig);
    }

    /**
     * @param requestConfig
     */
    public SoaBasicsClient(RequestConfig requestConfig){
        super(requestConfig.getTimeout(), requestConfig.getZkConnectStr());
        this.initSoaJsonCall(requestConfig);
    }

    @Override
    public RequestConfig generateRequestConfig(long timeout, String zkConnectStr) {
        return null;
    }

}
