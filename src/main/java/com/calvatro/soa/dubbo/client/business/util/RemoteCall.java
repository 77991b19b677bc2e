package com.calvatro.soa.dubbo.client.business.util;

import com.calvatro.soa.client.business.SoaMethodLocatorMetadata;
import com.calvatro.soa.client.business.SoaTypeReference;
import com.calvatro.soa.client.business.SoaTypeReferenceMetadata;
import com.calvatro.soa.client.business.SoaVersionMetadata;

public class RemoteCall {

    public static final String DEFAULT_SERVICE_VERSION = "0.1";


    /**
     * The metadata must implement SoaTypeReferenceMetadata to supply the result type; otherwise
     * IllegalArgumentException.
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

        // The version stays "0.1" unless the metadata implements SoaVersionMetadata.
        if (soaMethodLocatorMetadata instanceof SoaVersionMetadata) {
            version = ((SoaVersionMetadata) soaMethodLocatorMetadata).getVersion();
        }
        // For example, service "order" with the default version gives "order_0.1".
        String key = serviceName + "_" + version;

        return null;
    }


}
