package com.calvatro.soa.common.util;

import com.alibaba.fastjson.JSON;
import com.calvatro.soa.client.locator.data.SoaGroupRecordInfo;
import com.calvatro.soa.client.locator.data.SoaGroupType;
import com.calvatro.soa.common.exception.SoaException;
import com.calvatro.zk.client.ZkClient;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class ZkUtilTest {

    /**
     * One server for both tests; TestingServer(true) starts it at once.
     */
    static TestingServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestingServer(true);
    }

    @AfterAll
    static void stop() throws Exception {
        // Cleared here, not per test, because the cached clients built from them live for the
        // whole class.
        System.clearProperty("cluster1.serverList");
        System.clearProperty("mq.serverList");
        server.close();
    }

    @Test
    void clientsFromServerListSetting() throws Exception {
        // No server list yet: the lookups fail or give null, nothing is cached
        assertNull(ZkUtil.getRootZkConnectStr());
        assertNull(ZkUtil.getRootZkClient());
        assertThrows(SoaException.class, ZkUtil::getZkClientInstance);

        String connect = "127.0.0.1:" + server.getPort();
        // "/shop" is a chroot: the root connect string drops it.
        System.setProperty("cluster1.serverList", connect + "/shop");
        ZkClient zk = ZkUtil.getZkClientInstance();
        // Cached: the default lookup and the same connect string both give this one instance.
        assertSame(zk, ZkUtil.getZkClientInstance());
        assertSame(zk, ZkUtil.getZkClientInstanceByConnStr(connect + "/shop"));
        assertEquals(connect, ZkUtil.getRootZkConnectStr());
        // the root client has no chroot; the chroot names the namespace node it creates
        ZkClient root = ZkUtil.getRootZkClient();
        assertNotSame(zk, root);
        // The chroot shows up as the node /Namespace/shop on the root server.
        assertTrue(root.exists("/Namespace/shop"));
        assertEquals("calvatro", ZkUtil.getZkNamespace());
        // With nothing set here, the namespace reads "calvatro" and the env "dev".
        assertEquals("dev", ZkUtil.getZkEnv());

        // a property key resolves to its server list, and is cached under the key
        System.setProperty("mq.serverList", connect);
        ZkClient mq = ZkUtil.getZkClientInstance("mq.serverList");
        assertSame(mq, ZkUtil.getZkClientInstance("mq.serverList"));
        // The mq client has no chroot, so it sees the node the first client created.
        assertTrue(mq.exists("/Namespace/shop"));
        // A key with no property behind it fails, as does a blank connect string.
        assertThrows(SoaException.class, () -> ZkUtil.getZkClientInstance("missing.serverList"));
        assertThrows(SoaException.class, () -> ZkUtil.getZkClientInstanceByConnStr(" "));
    }

    @Test
    void groupRecordReadFromZk() throws Exception {
        ZkClient zk = ZkUtil.getZkClientInstanceByConnStr("127.0.0.1:" + server.getPort());
        // Fixed time, so equality holds after both encodings.
        Date time = new Date(1700000000000L);
        ByteArrayOutputStream java = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(java)) {
            out.writeObject(new SoaGroupRecordInfo(time, SoaGroupType.FROM_PLUGIN_GROUP));
        }
        // Written with Curator so each node holds exactly these bytes.
        try (CuratorFramework curator = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100))) {
            curator.start();
            // creatingParentsIfNeeded makes /camps; the other creates below rely on it.
            curator.create().creatingParentsIfNeeded().forPath("/camps/json",
                    JSON.toJSONString(new SoaGroupRecordInfo(time, SoaGroupType.FROM_GATED_LAUNCH)).getBytes(StandardCharsets.UTF_8));
            curator.create().forPath("/camps/java", java.toByteArray());
            curator.create().forPath("/camps/empty", new byte[0]);
            curator.create().forPath("/camps/bad", "not json".getBytes(StandardCharsets.UTF_8));
        }
        SoaGroupRecordInfo json = SoaGroupRecordInfo.getInstance("/camps/json", zk);
        assertEquals(SoaGroupType.FROM_GATED_LAUNCH, json.getSoaGroupType());
        assertEquals(time, json.getCreateTime());
        // not JSON: read as a Java-serialised record
        SoaGroupRecordInfo javaRecord = SoaGroupRecordInfo.getInstance("/camps/java", zk);
        assertEquals(SoaGroupType.FROM_PLUGIN_GROUP, javaRecord.getSoaGroupType());
        assertEquals(time, javaRecord.getCreateTime());
        // Empty data and a missing node both give null.
        assertNull(SoaGroupRecordInfo.getInstance("/camps/empty", zk));
        assertNull(SoaGroupRecordInfo.getInstance("/camps/none", zk));
        // Data that is neither JSON nor a serialised record throws.
        assertThrows(RuntimeException.class, () -> SoaGroupRecordInfo.getInstance("/camps/bad", zk));
    }
}
