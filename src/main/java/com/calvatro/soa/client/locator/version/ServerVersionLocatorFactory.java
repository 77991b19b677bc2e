/*
 * Maps a version-locator policy to its locator; a null policy and any policy without its own case
 * get the fixed-version locator.
 */
package com.calvatro.soa.client.locator.version;

import com.calvatro.soa.client.locator.ZkServiceLocator;
import com.calvatro.soa.common.constants.ServerVersionLocatorPolicy;
import com.calvatro.soa.common.dto.ClientProfile;
import com.calvatro.zk.client.ZkClient;

public class ServerVersionLocatorFactory {
    public static ServerVersionLocator getServerVersionLocator(ServerVersionLocatorPolicy policy,
                                                               ZkServiceLocator zkServiceLocator,
                                                               ClientProfile clientProfile ,
                                                               ZkClient _zkClient
    ) {
        if(policy==null){
            // The null is passed on, and AbstractVersionLocator replaces it with DEFAULT_POLICY,
            // so this locator's policy field and logs show the default.
            return new SpecificVersionOnlyLocator(zkServiceLocator,clientProfile,_zkClient,policy);
        }
        switch (policy){
            case SPECIFIC_VERSION_ONLY:
                return new SpecificVersionOnlyLocator(zkServiceLocator,clientProfile,_zkClient,policy);
            case HIGH_VERSION_PREFERENCE:
                // Only this locator and the one below install ZkClient listeners; the
                // fixed-version locator never watches anything.
                return new HighVersionPreferenceLocator(zkServiceLocator,clientProfile,_zkClient,policy);
            case SPECIFIC_VERSION_PREFERENCE_HIGH_VERSION_SECONDLY:
                return new SpecificVersionPreferenceLocator(zkServiceLocator,clientProfile,_zkClient,policy);
            default:
                return new SpecificVersionOnlyLocator(zkServiceLocator,clientProfile,_zkClient,policy);

        }
    }
}
