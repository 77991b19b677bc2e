/*
 * Carries a generic-service ReferenceConfig together with the GenericService proxy for it, so the
 * two travel as one value. The fields have no setters, and the no-arg constructor leaves both
 * null.
 */
package com.calvatro.soa.client.business;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.rpc.service.GenericService;

public class DubboProxyPair {

    ReferenceConfig<GenericService> reference;
    GenericService genericService;

    public DubboProxyPair() {
    }

    public DubboProxyPair(ReferenceConfig<GenericService> reference, GenericService genericService) {
        this.reference = reference;
        this.genericService = genericService;
    }

    public ReferenceConfig<GenericService> getReference() {
        return reference;
    }

    public GenericService getGenericService() {
        return genericService;
    }
}
