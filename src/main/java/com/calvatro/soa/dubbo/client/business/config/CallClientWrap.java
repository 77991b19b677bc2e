/*
 * Holds one method-locator metadata object as its only state.
 */
package com.calvatro.soa.dubbo.client.business.config;

import com.calvatro.soa.client.business.SoaMethodLocatorMetadata;

/**
 * 代理调用封装
 */
public class CallClientWrap {

    private SoaMethodLocatorMetadata soaMethodLocatorMetadata;

}
