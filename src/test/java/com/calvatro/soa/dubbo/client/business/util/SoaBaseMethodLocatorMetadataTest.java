/*
 * Checks how SoaBaseMethodLocatorMetadata.getMethodConfig turns a locator object into a Dubbo
 * MethodConfig. The name comes from getMethodName, and timeout and retries come from the timeout
 * and retry interfaces when the object implements them. The result is null for an object with
 * neither timeout nor retry metadata, for a plain string and for null.
 */
package com.calvatro.soa.dubbo.client.business.util;

import com.alibaba.dubbo.config.MethodConfig;
import com.calvatro.soa.client.business.SoaMethodLocatorMetadata;
import com.calvatro.soa.client.business.SoaRetryMetadata;
import com.calvatro.soa.client.business.SoaTimeoutMetadata;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SoaBaseMethodLocatorMetadataTest {

    /**
     * Carries all three kinds of metadata, so the config is expected to hold the name find,
     * timeout 1500 and 2 retries.
     */
    enum OrderApi implements SoaMethodLocatorMetadata, SoaTimeoutMetadata, SoaRetryMetadata {
        FIND;

        public String getServiceName() {
            return "orderService";
        }

        public String getMethodName() {
            return "find";
        }

        public long getTimeout() {
            return 1500L;
        }

        public int getRetryTime() {
            return 2;
        }
    }

    /**
     * Has a timeout but no retry metadata, so the config should leave retries unset (null) rather
     * than 0.
     */
    static class Timed implements SoaMethodLocatorMetadata, SoaTimeoutMetadata {
        public String getServiceName() {
            return "orderService";
        }

        public String getMethodName() {
            return "list";
        }

        public long getTimeout() {
            return 300L;
        }
    }

    @Test
    void methodConfigFromMetadata() {
        MethodConfig config = SoaBaseMethodLocatorMetadata.getMethodConfig((Object) OrderApi.FIND);
        assertEquals("find", config.getName());
        // The long 1500L from getTimeout is expected back as the config timeout 1500.
        assertEquals(1500, config.getTimeout());
        assertEquals(2, config.getRetries());
        MethodConfig timed = SoaBaseMethodLocatorMetadata.getMethodConfig(new Timed());
        assertEquals(300, timed.getTimeout());
        assertNull(timed.getRetries());
        // Locates a method but gives neither a timeout nor retries, so no config is expected at
        // all.
        SoaMethodLocatorMetadata nameOnly = new SoaMethodLocatorMetadata() {
            public String getServiceName() {
                return "orderService";
            }

            public String getMethodName() {
                return "count";
            }
        };
        assertNull(SoaBaseMethodLocatorMetadata.getMethodConfig(nameOnly));
        // A dotted service.method string is not metadata, so it yields null instead of being
        // parsed.
        assertNull(SoaBaseMethodLocatorMetadata.getMethodConfig("orderService.find"));
        assertNull(SoaBaseMethodLocatorMetadata.getMethodConfig((Object) null));
    }
}
