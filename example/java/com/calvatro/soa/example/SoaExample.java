package com.calvatro.soa.example;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Runs the library the way an application would, against a ZooKeeper started in this process.
 */
public class SoaExample {

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("soa-example-zk").toFile();
        ZooKeeperServer zkServer = new ZooKeeperServer(dir, dir, 2000);
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        factory.startup(zkServer);
        String zkConnect = "127.0.0.1:" + factory.getLocalPort();
        System.out.println("in-process ZooKeeper at " + zkConnect);
        try {
            // each part of the example starts what it needs and prints what it gets back
            CloudExample.run(zkConnect);
            JsonCallExample.run(zkConnect);
            CloudExample.stop(zkConnect);
            DubboExample.run(zkConnect);
        } finally {
            factory.shutdown();
        }
        System.exit(0);
    }
}
