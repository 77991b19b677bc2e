/*
 * Applies the highest-version-first policy. Each lookup makes sure the service path exists and is
 * watched, drops the previous per-version subscriptions, clears the chosen version and rescans.
 * After each lookup the client therefore follows the highest version that has providers.
 */
package com.calvatro.soa.client.locator.version;

import com.calvatro.soa.client.locator.ZkServiceLocator;
import com.calvatro.soa.common.constants.ServerVersionLocatorPolicy;
import com.calvatro.soa.common.dto.ClientProfile;
import com.calvatro.soa.common.util.ServiceRegisterPathDelegate;
import com.calvatro.zk.client.ZkClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 最大版本优先策略
 */
public class HighVersionPreferenceLocator extends HighVersionLocator {
    private static final Logger logger = LoggerFactory.getLogger(HighVersionPreferenceLocator.class);


    public HighVersionPreferenceLocator(ZkServiceLocator zkServiceLocator, ClientProfile clientProfile,
                                        ZkClient _zkClient, ServerVersionLocatorPolicy policy) {
        super(zkServiceLocator,clientProfile,_zkClient,policy);

    }

    /**
     * 寻找最大服务端版本
     */
    synchronized protected void doLookupServerVersion() {
        // The method is synchronized so lookups started by several listener callbacks do not
        // interleave their unsubscribe and rescan steps.
        try {
            String servicePath = ServiceRegisterPathDelegate.createServicePath(clientProfile);
            // Watching the service path means a version added later triggers another lookup; the
            // path is created first when absent.
            listenServicePath(servicePath);
            for(String version:lastScanServiceVersions){
                _zkClient.unsubscribeChildChanges(ServiceRegisterPathDelegate.contactPath(servicePath,version),
                        maxServiceVersionChildListener);
            }
            // Clearing first means the result is null if no version has providers, rather than a
            // stale version.
            clearCurrentServiceVersion();
            super.lookupHighestServerVersion(clientProfile);
        } catch (Exception e) {
            // Failures are only logged, and currentServiceVersion may then be left null.
            logger.error("lookupHighestServerVersion error", e);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    private void listenServicePath(String servicePath){
        try {
            if(!_zkClient.exists(servicePath)){
                _zkClient.createPersistent(servicePath, true);
            }
            _zkClient.subscribeChildChanges(servicePath,
                    servicePathChildListener);
        } catch (Exception e) {
            logger.error(" listenServicePath error",e);
        }
    }


}
