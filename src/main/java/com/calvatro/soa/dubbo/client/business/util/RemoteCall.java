/*
 * Makes JSON calls to remote services through Dubbo generic references. Each call maps the service
 * name and version to a cached reference and sends the encoded metadata as the only argument. It
 * then decodes the JSON reply into the type that the caller gives.
 */
package com.calvatro.soa.dubbo.client.business.util;

import com.alibaba.dubbo.config.MethodConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.soa.client.annotation.config.SoaJsonCallCodec;
import com.calvatro.soa.client.annotation.config.SoaJsonCallGlobalConfig;
import com.calvatro.soa.client.business.DubboProxyPair;
import com.calvatro.soa.client.business.SoaClientExecuteException;
import com.calvatro.soa.client.business.SoaMethodLocatorMetadata;
import com.calvatro.soa.client.business.SoaTypeReference;
import com.calvatro.soa.client.business.SoaTypeReferenceMetadata;
import com.calvatro.soa.client.business.SoaVersionMetadata;
import com.calvatro.soa.client.util.DubboConfigUtil;
import com.calvatro.soa.common.config.ProperitesContainer;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RemoteCall {

    public static final String DEFAULT_SERVICE_VERSION = "0.1";

    /**
     * serviceName_version -> generic reference, shared by every RemoteCall.
     */
    private static final ConcurrentMap<String, DubboProxyPair> proxyPairs = new ConcurrentHashMap<>();


    /**
     * The result type comes from the metadata itself, so metadata that is not
     * SoaTypeReferenceMetadata is rejected with IllegalArgumentException.
     */
    public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata) {
        if (soaMethodLocatorMetadata instanceof SoaTypeReferenceMetadata) {
            return call(soaMethodLocatorMetadata, ((SoaTypeReferenceMetadata) soaMethodLocatorMetadata).getSoaTypeReference());
        }
        throw new IllegalArgumentException(" you must implement the interface " + SoaTypeReferenceMetadata.class);

    }

    public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata, SoaTypeReference soaTypeReference) {
        String version = DEFAULT_SERVICE_VERSION;
        String serviceName = soaMethodLocatorMetadata.getServiceName();

        if (soaMethodLocatorMetadata instanceof SoaVersionMetadata) {
            version = ((SoaVersionMetadata) soaMethodLocatorMetadata).getVersion();
        }
        // Cache key: service OrderService at the default version gives OrderService_0.1, and a
        // null version from the metadata gives OrderService_null.
        String key = serviceName + "_" + version;

        // The metadata object is the request: it goes as the method's one JSON argument, marked
        // as a generic RPC call so the provider's ody-generic filter realises it and answers JSON.
        OdySession.Scope scope = OdySession.newScope();
        try {
            DubboProxyPair proxyPair = getProxyPair(key, serviceName, version, soaMethodLocatorMetadata);
            OdySession.markGenricRpcRequestThread();
            SoaJsonCallCodec jsonCallCodec = SoaJsonCallGlobalConfig.getInstance().getJsonCallCodec();
            // Parameter types are passed as null and the one argument is the JSON string. The
            // reply is cast to String, so a reply of any other type fails with ClassCastException.
            Object result = proxyPair.getGenericService().$invoke(soaMethodLocatorMetadata.getMethodName(), null,
                    new Object[]{jsonCallCodec.encode(soaMethodLocatorMetadata)});
            return (T) jsonCallCodec.decode((String) result, soaTypeReference);
        } catch (Exception e) {
            // Every failure here is rethrown as SoaClientExecuteException with the original as its
            // cause, whether it comes from building the reference, encoding, invoking or decoding.
            throw new SoaClientExecuteException("json call error", e);
        } finally {
            scope.close();
        }
    }

    /**
     * The generic reference is built once per key, so the method config comes from the first
     * metadata of that service and version. The registry is the client setting
     * dubbo.registry.address, else the root ZooKeeper address.
     */
    private DubboProxyPair getProxyPair(String key, String serviceName, String version, SoaMethodLocatorMetadata soaMethodLocatorMetadata) {
        // computeIfAbsent builds the reference for each key at most once, and other callers for
        // that key wait while it runs. If the build throws, nothing is cached, so the next call
        // tries again.
        return proxyPairs.computeIfAbsent(key, k -> {
            ReferenceConfig<GenericService> reference = new ReferenceConfig<>();
            reference.setApplication(DubboConfigUtil.createApplicationConfig(null));
            reference.setRegistry(DubboConfigUtil.modifyRegistryConfig(new RegistryConfig(),
                    ProperitesContainer.client().getProperty("dubbo.registry.address"), null));
            reference.setInterface(serviceName);
            DubboConfigUtil.modifyReferenceConfig(reference, version, null, true);
            MethodConfig methodConfig = SoaBaseMethodLocatorMetadata.getMethodConfig(soaMethodLocatorMetadata);
            // Without a method config, the reference gets no per-method settings.
            if (methodConfig != null) {
                reference.setMethods(Collections.singletonList(methodConfig));
            }
            // reference.get() creates the generic proxy, and the pair keeps the proxy together
            // with its config.
            return new DubboProxyPair(reference, reference.get());
        });
    }


}
