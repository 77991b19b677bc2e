package com.calvatro.soa.dubbo.client.business.config;

import com.calvatro.soa.client.business.SoaMethodLocatorMetadata;

/**
 * Holds the locator metadata of a client call.
 */
public class CallClientWrap {

    private SoaMethodLocatorMetadata soaMethodLocatorMetadata;

}
