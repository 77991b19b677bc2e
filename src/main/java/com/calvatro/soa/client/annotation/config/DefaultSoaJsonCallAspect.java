/*
 * Default aspect whose hooks take no action on the service name, method name, parameters or
 * result, so calls pass through unchanged.
 */
package com.calvatro.soa.client.annotation.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSoaJsonCallAspect implements SoaJsonCallAspect {
    private static Logger logger = LoggerFactory.getLogger(DefaultSoaJsonCallAspect.class);

    @Override
    public void beforeExecution(String serviceName, String methodName, String[] param) {
        if (logger.isDebugEnabled()) {

        }
    }

    @Override
    public void afterExecution(String serviceName, String methodName, String[] param, String result) {

    }

}
