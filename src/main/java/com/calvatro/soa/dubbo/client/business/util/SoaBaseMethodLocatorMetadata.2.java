package com.calvatro.soa.dubbo.client.business.util;

import com.alibaba.dubbo.config.MethodConfig;
import com.calvatro.soa.client.business.SoaMethodLocatorMetadata;
import com.calvatro.soa.client.business.SoaRetryMetadata;
import com.calvatro.soa.client.business.SoaTimeoutMetadata;

public class SoaBaseMethodLocatorMetadata {
    /**
     * Returns null for objects that are not locator metadata.
     */
    public static MethodConfig getMethodConfig(Object object) {
        if (object instanceof SoaMethodLocatorMetadata) {
            return getMethodConfig((SoaMethodLocatorMetadata) object);
        }
        return null;
    }

    public static MethodConfig getMethodConfig(SoaMethodLocatorMetadata soaMethodLocatorMetadata) {
        MethodConfig methodConfig = new MethodConfig();
        methodConfig.setName(soaMethodLocatorMetadata.getMethodName());

        // Tracks whether any setting beyond the method name was applied.
        boolean gotMethodConfig = false; // methodConfig is empty

        if (soaMethodLocatorMetadata instanceof SoaTimeoutMetadata) {
            gotMethodConfig = true;
            // The timeout is narrowed to int, so values above Integer.MAX_VALUE wrap.
            methodConfig.setTimeout((int)((SoaTimeoutMetadata) soaMethodLocatorMetadata).getTimeout());
        }
        if(soaMethodLocatorMetadata instanceof SoaRetryMetadata){
            gotMethodConfig = true;
           methodConfig.setRetries(((SoaRetryMetadata) soaMethodLocatorMetadata).getRetryTime());
        }
        // Null when neither timeout nor retry is given, so callers keep their default method
        // settings.
        return gotMethodConfig ? methodConfig : null;
    }
}
