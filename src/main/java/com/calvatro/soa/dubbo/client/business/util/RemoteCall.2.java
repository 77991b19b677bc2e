package com.calvatro.soa.dubbo.client.business.util;

import com.calvatro.soa.client.business.SoaMethodLocatorMetadata;
import com.calvatro.soa.client.business.SoaTypeReference;
import com.calvatro.soa.client.business.SoaTypeReferenceMetadata;
import com.calvatro.soa.client.business.SoaVersionMetadata;

public class RemoteCall {

    public static final String DEFAULT_SERVICE_VERSION = "0.1";

    /**
     * Metadata must implement SoaTypeReferenceMetadata, otherwise an IllegalArgumentException is
     * thrown.
     */
    public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata) {
        if (soaMethodLocatorMetadata instanceof SoaTypeReferenceMetadata) {
            return call(soaMethodLocatorMetadata,
                    ((SoaTypeReferenceMetadata) soaMethodLocatorMetadata).getSoaTypeReference());
        } else {
            throw new IllegalArgumentException(" you must implement the interface " + SoaTypeReferenceMetadata.class);
        }
    }

    public <T> T call(SoaMethodLocatorMetadata soaMethodLocatorMetadata, SoaTypeReference soaTypeReference) {
        // Used when the metadata carries no version; a service "order" then gives key "order_0.1".
        String version = DEFAULT_SERVICE_VERSION;
        String serviceName = soaMethodLocatorMetadata.getServiceName();

        if (soaMethodLocatorMetadata instanceof SoaVersionMetadata) {
            version = ((SoaVersionMetadata) soaMethodLocatorMetadata).getVersion();
        }
        String key = serviceName + "_" + version;

        // Always returns null; the computed key is not used.
        return null;

    }


}
