/*
 * Pins the client to its configured version: no lookup and no listeners, and getNewServerVersion
 * reads the profile on each call instead of currentServiceVersion.
 */
package com.calvatro.soa.client.locator.version;

import com.calvatro.soa.client.locator.ZkServiceLocator;
import com.calvatro.soa.common.constants.ServerVersionLocatorPolicy;
import com.calvatro.soa.common.dto.ClientProfile;
import com.calvatro.zk.client.ZkClient;

/**
 * 只找固定版本策略
 */
public class SpecificVersionOnlyLocator extends AbstractVersionLocator{


    public SpecificVersionOnlyLocator(ZkServiceLocator zkServiceLocator, ClientProfile clientProfile, ZkClient _zkClient, ServerVersionLocatorPolicy policy) {
        super(zkServiceLocator,clientProfile,_zkClient,policy);
    }

    @Override
    protected void doLookupServerVersion() {
        //do nothing
    }


    @Override
    public String getNewServerVersion() {
        return clientProfile.getServiceVersion();
    }

    /**
     * Nothing was subscribed, so there is nothing to release.
     */
    @Override
    public void destroy() {
        //do nothing
    }
}
