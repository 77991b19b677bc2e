package com.calvatro.soa.client.business;

public interface SoaMethodLocatorMetadata {

    String getServiceName();

    String getMethodName();

    /**
     * @return rest service path could be class name
     */
    default String getPath() {
        // Empty by default, so the method name is used.
        return "";
    }

}
