package com.calvatro.soa.cloud.ribbon.util;

import java.util.Map;

/**
 * Wraps one raw registry instance and leaves host, port and metadata to subclasses;
 * RibbonServerUtils reads the grayGroup and weight keys from that metadata.
 */
public abstract class Server {
    /**
     * 底层注册中心返回的原始服务实例
     */
    protected Object rawServer;

    public Server(Object rawServer) {
        this.rawServer = rawServer;
    }

    public Object getRawServer() {
        return rawServer;
    }

    public void setRawServer(Object rawServer) {
        this.rawServer = rawServer;
    }

    public abstract String getHost();

    public abstract int getPort();

    public abstract Map<String, String> getMetadata();
}
