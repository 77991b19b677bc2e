package com.calvatro.soa.client.business;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.rpc.service.GenericService;

/**
 * Holds a Dubbo generic reference config together with the GenericService obtained from it.
 */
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
