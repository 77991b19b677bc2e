// Stand-in for the maker's ZooKeeper client (com.calvatro.zk.client.ZkClient): hands the work on
// to the com.101tec zkclient (org.I0Itec.zkclient.ZkClient); not the real library.
package com.calvatro.zk.client;

import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.I0Itec.zkclient.serialize.SerializableSerializer;

/**
 * ZooKeeper client that can read a node's bytes as they are ({@link #readRawData}) or as a
 * Java-serialised object ({@link #readData}).
 */
public class ZkClient {

    private static final SerializableSerializer JAVA_SERIALIZER = new SerializableSerializer();

    private final org.I0Itec.zkclient.ZkClient delegate;

    /**
     * Connects at once and waits up to connectionTimeout ms for the connection.
     *
     * @param serverList     host:port[,host:port...][/chroot]
     * @param sessionTimeout session timeout in ms
     * @param connectionTimeout connection timeout in ms
     */
    public ZkClient(String serverList, int sessionTimeout, int connectionTimeout) {
        this.delegate = new org.I0Itec.zkclient.ZkClient(serverList, sessionTimeout, connectionTimeout, new BytesPushThroughSerializer());
    }

    public boolean exists(String path) {
        return delegate.exists(path);
    }

    /**
     * Creates an empty persistent node; its parent must exist.
     */
    public void createPersistent(String path) {
        delegate.createPersistent(path);
    }

    /**
     * Creates an empty persistent node; with createParents the missing parents are created too and
     * an existing node is no error.
     */
    public void createPersistent(String path, boolean createParents) {
        delegate.createPersistent(path, createParents);
    }

    /**
     * @return the node's bytes; null when the node is missing and returnNullIfPathNotExists is set
     */
    public byte[] readRawData(String path, boolean returnNullIfPathNotExists) {
        return delegate.readData(path, returnNullIfPathNotExists);
    }

    /**
     * @return the node's data read as a Java-serialised object, null for an empty node
     */
    @SuppressWarnings("unchecked")
    public <T> T readData(String path) {
        byte[] bytes = delegate.readData(path);
        return bytes == null || bytes.length == 0 ? null : (T) JAVA_SERIALIZER.deserialize(bytes);
    }
}
