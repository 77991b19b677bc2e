/*
 * Hands out shared ZooKeeper clients and builds the znode paths the SOA layer registers under. The
 * main client comes from the provider property cluster1.serverList, and other clients are cached
 * in zkClientMap, keyed by a property name or a raw connection string. The first client created
 * also sets up a root client, which connects without the chroot suffix and creates
 * /Namespace/<namespace>. Namespace and env are read once from provider properties, with defaults.
 * generatePath and createAppcodeDict create nodes through _zkClient directly, so
 * getZkClientInstance() must have run before them.
 */
package com.calvatro.soa.common.util;

import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.dto.BaseProfile;
import com.calvatro.soa.common.dto.ServiceProfile;
import com.calvatro.soa.common.exception.InvalidParamException;
import com.calvatro.soa.common.exception.SoaException;
import com.calvatro.zk.client.ZkClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ZkUtil {

    /**
     * Connected to the ensemble without its chroot; it is the same object as _zkClient when the
     * server list has no chroot.
     */
    static volatile ZkClient _rootZkClient = null;
    static volatile ZkClient _zkClient = null;
    /**
     * Holds the client most recently built by getZkClientInstance(String); each of those clients
     * is also in zkClientMap.
     */
    static ZkClient _zkMqClient = null;
    static String namespace = null;
    static String zkServerList = null;
    static String env = null;

    /**
     * Keys are mixed: the main client is keyed by its connection string,
     * getZkClientInstance(String) keys by property name, and getZkClientInstanceByConnStr keys by
     * connection string.
     */
    static Map<String, ZkClient> zkClientMap = new ConcurrentHashMap<String, ZkClient>();

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * One lock is shared by every lazy initialiser in this class, so building one client blocks
     * building any other.
     */
    static Lock lock = new ReentrantLock();

    /**
     * Uses double-checked lazy initialization under the shared static lock. The client fields are
     * volatile, so the unlocked read sees a fully built client.
     */
    public static ZkClient getZkClientInstance() throws SoaException {
        if (_zkClient == null) {
            lock.lock();
            try {

                if (_zkClient == null) {


                    final String serverList = ProperitesContainer.provider().getProperty("cluster1.serverList");
                    // Nothing is cached before this throw, and finally releases the lock, so the
                    // next call tries again.
                    if (SoaUtil.isBlankString(serverList)) {
                        throw new SoaException("ZK client initial error, serverList:" + serverList);
                    }
                    zkServerList = serverList;
                    _zkClient = new ZkClient(serverList, 15000, 60000);
                    // Keyed by the connection string itself, so getZkClientInstanceByConnStr with
                    // the same string returns this client.
                    zkClientMap.put(serverList, _zkClient);
                    // The root client is set up once, by whichever initialiser runs first.
                    if (_rootZkClient == null) {
                        initRootZkClient(serverList);
                    }

                }
            } finally {
                lock.unlock();
            }
        }

        return _zkClient;
    }


    /**
     * initRootZkClient reads the same property on its own, without lowercasing and with the chroot
     * as fallback, so the two values can differ.
     */
    public static String getZkNamespace() {
        if (namespace == null) {
            lock.lock();
            try {
                // The namespace is lowercased when configured and defaults to "calvatro" when
                // blank. It is computed once and never refreshed.
                if (namespace == null) {
                    String configNamespace = ProperitesContainer.provider().getProperty("namespace");
                    if (!SoaUtil.isBlankString(configNamespace)) {
                        namespace = configNamespace.toLowerCase();
                    } else
                        namespace = "calvatro";
                }
            } finally {
                lock.unlock();
            }
        }
        return namespace;
    }

    /**
     * Computed once; a blank or missing env property gives "dev". Unlike the namespace, the value
     * is not lowercased.
     */
    public static String getZkEnv() {
        if (env == null) {
            lock.lock();
            try {
                if (env == null) {
                    String _env = ProperitesContainer.provider().getProperty("env");
                    if (!SoaUtil.isBlankString(_env)) {
                        env = _env;
                    } else {
                        env = "dev";
                    }
                }
            } finally {
                lock.unlock();
            }
        }
        return env;
    }

    /**
     * If no root client exists yet, this triggers main-client setup and swallows any failure, so
     * it can still return null, for example when cluster1.serverList is blank.
     */
    public static ZkClient getRootZkClient() {

        if (_rootZkClient != null) return _rootZkClient;

        try {
            getZkClientInstance();
        } catch (Throwable e) {

        }

        return _rootZkClient;
    }

    /**
     * The connection string of the root client: cluster1.serverList without its chroot part, so
     * "h1:2181,h2:2181/ns" gives "h1:2181,h2:2181". Returns null when the server list is blank.
     */
    public static String getRootZkConnectStr() {
        String serverList = ProperitesContainer.provider().getProperty("cluster1.serverList");
        if (SoaUtil.isBlankString(serverList)) {
            return null;
        }
        int off = serverList.indexOf('/');
        return off >= 0 ? serverList.substring(0, off) : serverList;
    }

    /**
     * Splits off the chroot: "h1:2181/ns" opens a new client to "h1:2181" with chrootPath "ns".
     * Without a slash it reuses _zkClient. When reached from getZkClientInstance(String) before
     * the main client exists, that is still null, so nothing is created and a later main init
     * tries again.
     */
    private static void initRootZkClient(String serverList) {

        String chrootPath = null;
        int off = serverList.indexOf('/');
        if (off >= 0) {
            chrootPath = serverList.substring(off + 1);
            serverList = serverList.substring(0, off);
            _rootZkClient = new ZkClient(serverList, 15000, 60000);
        } else {
            _rootZkClient = _zkClient;
        }
        String namespace = ProperitesContainer.provider().getProperty("namespace");
        // The chroot stands in for the namespace only when the property is blank.
        if (SoaUtil.isBlankString(namespace) && chrootPath != null) namespace = chrootPath;

        // With no namespace from either source, no /Namespace nodes are created.
        if (SoaUtil.isBlankString(namespace) || _rootZkClient == null) return;
        if (!_rootZkClient.exists("/Namespace")) {
            // Creation errors are ignored, so a node made meanwhile by another process does not
            // stop setup; the root client stays assigned either way.
            try {
                _rootZkClient.createPersistent("/Namespace");
            } catch (Throwable e) {
            }
        }
        if (!_rootZkClient.exists(SoaUtil.getChildFullPath("/Namespace", namespace))) {
            try {
                _rootZkClient.createPersistent(SoaUtil.getChildFullPath("/Namespace", namespace), true);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Reads the connection string from the property named by serverListKey and caches the client
     * under that name, not under the string.
     */
    public static ZkClient getZkClientInstance(final String serverListKey) throws SoaException {

        // Unlocked fast path; the lock is taken only on a miss, and the map is checked again under
        // it.
        if (zkClientMap.containsKey(serverListKey)) return zkClientMap.get(serverListKey);

        lock.lock();
        try {

            if (!zkClientMap.containsKey(serverListKey)) {

                final String serverList = ProperitesContainer.provider().getProperty(serverListKey);
                if (SoaUtil.isBlankString(serverList)) {
                    throw new SoaException("ZK client initial error, serverList:" + serverList);
                }
                _zkMqClient = new ZkClient(serverList, 15000, 60000);
                zkClientMap.put(serverListKey, _zkMqClient);
                if (_rootZkClient == null) {
                    initRootZkClient(serverList);
                }
            }

        } finally {
            lock.unlock();
        }

        return zkClientMap.get(serverListKey);
    }

    /**
     * Uses connStr as given, with no property lookup and no root-client setup; repeated calls
     * return the same instance.
     */
    public static ZkClient getZkClientInstanceByConnStr(final String connStr) throws SoaException {

        if (SoaUtil.isBlankString(connStr)) {

            throw new SoaException("connStr is blank,can't initial ZK client");
        }

        if (zkClientMap.containsKey(connStr)) return zkClientMap.get(connStr);

        lock.lock();
        try {

            if (!zkClientMap.containsKey(connStr)) {

                zkClientMap.put(connStr, new ZkClient(connStr, 15000, 60000));
            }

        } finally {
            lock.unlock();
        }

        return zkClientMap.get(connStr);
    }

    /**
     * Only removes the map entry; nothing is closed here, so a later getZkClientInstanceByConnStr
     * builds a fresh client.
     */
    public static void removeZkClientByConnStr(final String connStr) throws SoaException {

        if (SoaUtil.isBlankString(connStr)) {
            throw new SoaException("connStr is blank,can't initial ZK client");
        }

        if (zkClientMap.containsKey(connStr)) {
            zkClientMap.remove(connStr);
        }
    }

    @Deprecated
    public static String createChildPath(ServiceProfile profile) throws InvalidParamException {
        if (profile == null) {
            throw new InvalidParamException(" Service profile must not null!!!");
        }
        StringBuilder path = new StringBuilder(profile.getParentPath());

        path.append("/").append(getProcessDesc(profile));
        return path.toString();
    }

    @Deprecated
    public static String getProcessDesc(ServiceProfile profile) throws InvalidParamException {
        StringBuilder path = new StringBuilder();
        path.append(profile.getHostIp()).append(":").append(profile.getPort());
        return path.toString();
    }

    @Deprecated
    public static String createAppPath(BaseProfile profile) throws InvalidParamException {
        if (profile == null) {
            throw new InvalidParamException(" Service profile must not null!!!");
        }
        StringBuilder appPath = new StringBuilder(profile.getRootPath());
        appPath.append("/").append(profile.getDomainName())
                .append("/").append(profile.getServiceAppName());
        return appPath.toString();
    }

    @Deprecated
    public static String createParentPath(BaseProfile profile) throws InvalidParamException {
        if (profile == null) {
            throw new InvalidParamException(" Service profile must not null!!!");
        }
        StringBuilder path = new StringBuilder(createAppPath(profile));
        path.append("/").append(profile.getServiceName()).append("/").append(profile.getServiceVersion());

        return path.toString();
    }

    @Deprecated
    public static void createAppcodeDict(BaseProfile profile, String appcode) throws InvalidParamException {
        if (profile == null) {
            throw new InvalidParamException(" Service profile must not null!!!");
        }
        if (SoaUtil.isBlankString(appcode)) {
            appcode = "defaultAppName";
        }
        String filterCode = StringUtils.replaceSlash(appcode);

        StringBuilder pathBuilder = new StringBuilder("/AppPathDict");
        String appPath = createAppPath(profile);
        String fAppPath = StringUtils.replaceSlash(appPath);
        pathBuilder.append("/").append(fAppPath).append(":").append(filterCode);
        String path = pathBuilder.toString();
        if (!_zkClient.exists(path)) {
            _zkClient.createPersistent(path, true);
        }
    }

    /**
     * 用于生成指定结构的ZK目录，
     *
     * @param profile
     * @param subPath
     * @return
     * @throws InvalidParamException
     */
    @Deprecated
    public static String generatePath(BaseProfile profile, String subPath) throws InvalidParamException {

        // A null root path counts as empty, so the path then starts at "/" plus the domain, e.g.
        // "/d/a/soa_roll".
        String value = "";
        if (profile != null) {

            StringBuilder path = new StringBuilder(
                    profile.getRootPath() == null ? "" : profile.getRootPath());

            path.append("/").append(profile.getDomainName()).append("/")
                    .append(profile.getServiceAppName()).append("/").append(subPath);

            value = path.toString();
            // A path ending in "/" (an empty or slash-terminated subPath) is returned without
            // creating a node; otherwise the node is created only if it is missing.
            if (!value.endsWith("/")) {
                if (!_zkClient.exists(value)) _zkClient.createPersistent(value, true);
            }

        } else {

            throw new InvalidParamException(" Service profile must not null!!!");
        }

        return value;
    }

    /**
     * 生成 soa_roll 路径
     *
     * @param profile
     * @return
     * @throws InvalidParamException
     */
    @Deprecated
    public static String createRollPath(BaseProfile profile) throws InvalidParamException {

        return generatePath(profile, "soa_roll");
    }

    /**
     * 生成 soa_camps/refugee 路径
     *
     * @param profile
     * @return
     * @throws InvalidParamException
     */
    @Deprecated
    public static String createRefugeePath(BaseProfile profile) throws InvalidParamException {

        // Gives <root>/<domain>/<app>/soa_camps/refugee and creates that node if needed.
        return generatePath(profile, "soa_camps" + "/" + "refugee");
    }

    @Deprecated
    public static String createCampPath(BaseProfile profile, String campName) throws InvalidParamException {

        return generatePath(profile, "soa_camps" + "/" + campName);
    }

    @Deprecated
    public static String createBaseCampPath(BaseProfile profile) {

        String value = "";
        try {

            value = generatePath(profile, "soa_camps");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @Deprecated
    public static String assembleProfilePath(String domain, String appName, String servName, String servVersion, String providerHost) throws Exception {

        StringBuilder sb = new StringBuilder("/SOA");
        if (!SoaUtil.isBlankString(domain)) {

            sb.append("/").append(domain);

            if (!SoaUtil.isBlankString(appName)) {

                sb.append("/").append(appName);

                if (!SoaUtil.isBlankString(servName)) {

                    sb.append("/").append(servName);

                    if (!SoaUtil.isBlankString(servVersion)) {

                        sb.append("/").append(servVersion);

                        if (!SoaUtil.isBlankString(providerHost)) {

                            sb.append("/").append(providerHost);

                        } else {

                            throw new Exception("providerHost must not null!!!");
                        }
                    } else {

                        throw new Exception("servVersion must not null!!!");
                    }
                } else {

                    throw new Exception("servName must not null!!!");
                }
            } else {

                throw new Exception("appName must not null!!!");
            }
        } else {

            throw new Exception("Domain must not null!!!");
        }

        return sb.toString();
    }
}
