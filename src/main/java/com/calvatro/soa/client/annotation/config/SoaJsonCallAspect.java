/*
 * Callback contract with a hook that receives the service, method and parameters, and a second
 * hook that also receives the result string.
 */
package com.calvatro.soa.client.annotation.config;

public interface SoaJsonCallAspect {

    void beforeExecution(String serviceName, String methodName, String[] param);

    void afterExecution(String serviceName, String methodName, String[] param, String result);

}
