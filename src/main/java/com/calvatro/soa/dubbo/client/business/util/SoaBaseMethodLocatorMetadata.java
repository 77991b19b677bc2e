/*
 * Builds a Dubbo MethodConfig from method-locator metadata, setting the timeout and retries when
 * the metadata also implements the timeout or retry interfaces.
 */
package com.calvatro.soa.dubbo.client.business.util;

import com.alibaba.dubbo.config.MethodConfig;
import com.calvatro.soa.client.business.SoaMethodLocatorMetadata;
import com.calvatro.soa.client.business.SoaRetryMetadata;
import com.calvatro.soa.client.business.SoaTimeoutMetadata;

public class SoaBaseMethodLocatorMetadata {
    public static MethodConfig getMethodConfig(Object o) {
        if (o instanceof SoaMethodLocatorMetadata) {
            return getMethodConfig((SoaMethodLocatorMetadata) o);
        }
        // Objects that are not method-locator metadata yield null.
        return null;
    }

    public static MethodConfig getMethodConfig(SoaMethodLocatorMetadata soaMethodLocatorMetadata) {
        MethodConfig methodConfig = new MethodConfig();
        methodConfig.setName(soaMethodLocatorMetadata.getMethodName());
        boolean gotMethodConfig = false;
        if (soaMethodLocatorMetadata instanceof SoaTimeoutMetadata) {
            gotMethodConfig = true;
            methodConfig.setTimeout((int) ((SoaTimeoutMetadata) soaMethodLocatorMetadata).getTimeout());

        }
        if (soaMethodLocatorMetadata instanceof SoaRetryMetadata) {
            gotMethodConfig = true;
            methodConfig.setRetries(((SoaRetryMetadata) soaMethodLocatorMetadata).getRetryTime());

        }
        // Returns null when neither interface matched, so a config carrying only the method name
        // is never returned.
        return gotMethodConfig ? methodConfig : null;
    }
}
