/*
 * Adapts a Spring Cloud ZookeeperServer, held as the untyped raw server of the Server base, to
 * host, port and metadata lookups by casting it on every call and reading through to the
 * registered instance payload.
 */
package com.calvatro.soa.microservice.zookeeper;

import com.calvatro.soa.cloud.ribbon.util.Server;

import java.util.Map;

import org.springframework.cloud.zookeeper.discovery.ZookeeperServer;

/**
 * Ribbon 从 ZooKeeper 读到的服务实例（{@link ZookeeperServer}），元数据取自实例注册时的 ZookeeperInstance
 */
public class ZookeeperRibbonServer extends Server {

    public ZookeeperRibbonServer(Object rawServer) {
        super(rawServer);
    }

    /**
     * The cast throws ClassCastException if the constructor was given anything other than a
     * ZookeeperServer.
     */
    private ZookeeperServer zookeeperServer() {
        return (ZookeeperServer) rawServer;
    }

    @Override
    public String getHost() {
        return zookeeperServer().getHost();
    }

    @Override
    public int getPort() {
        return zookeeperServer().getPort();
    }

    @Override
    public Map<String, String> getMetadata() {
        return zookeeperServer().getInstance().getPayload().getMetadata();
    }
}
