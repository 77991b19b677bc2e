/*
 * Extends the default provider registration to extra ZooKeeper ensembles read from provider
 * properties. regist lets the parent finish first. It then opens a client per configured address
 * and records it under the service's child path in expandZkMap. Through registerForExpend, it
 * builds the persistent nodes, then the ephemeral child and roll nodes, then listeners that
 * rebuild them. updateProfile and unRegist look the service up in expandZkMap, so they act on
 * expand clients only after a regist of the same service; unRegist also closes those clients and
 * recomputes isRegisterExpand from what is left in the map.
 */
package com.calvatro.soa.register;

import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.dto.BaseProfile;
import com.calvatro.soa.common.dto.ServiceProfile;
import com.calvatro.soa.common.exception.InvalidParamException;
import com.calvatro.soa.common.exception.SoaException;
import com.calvatro.soa.common.util.ServiceRegisterPathDelegate;
import com.calvatro.soa.common.util.SoaUtil;
import com.calvatro.soa.provider.ProviderConfig;
import com.calvatro.zk.client.IZkChildListener;
import com.calvatro.zk.client.IZkDataListener;
import com.calvatro.zk.client.IZkStateListener;
import com.calvatro.zk.client.ZkClient;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a provider on the default ZooKeeper through the parent class, then also on every extra
 * ZooKeeper listed for the service's app under "<appName>.expand.zk", with one client per address
 * for each registered service.
 */
public class ExpandServiceProviderZkRegister extends ServiceProviderZkRegister {

    private Logger logger = LoggerFactory.getLogger(ExpandServiceProviderZkRegister.class);

    /**
     * Maps each registered service's child path to its expand clients, keyed by expand connect
     * string. unRegist and updateProfile walk only the clients of the service they are given.
     */
    private Map<String, Map<String, ZkClient>> expandZkMap = new ConcurrentHashMap<String, Map<String, ZkClient>>();

    /**
     * Only set once at least one expand client has been registered, and cleared once no service
     * keeps expand clients. updateProfile checks it before writing to the expand clients.
     */
    private boolean isRegisterExpand = false;

    /**
     * Inherits the no-argument parent setup, so the default registration uses the client from
     * ZkUtil.getZkClientInstance; no expand client is opened until regist.
     */
    public ExpandServiceProviderZkRegister() throws SoaException {
        super();
    }

    @Override
    public void regist(final ServiceProfile profile,ProviderConfig providerConfig) throws InvalidParamException {
        // The default registration runs first; if it throws InvalidParamException, no property is
        // read and expandZkMap is left unchanged.
        super.regist(profile,providerConfig);

        ProperitesContainer container = ProperitesContainer.provider();

        String needExpandPoolName = profile.getServiceAppName();
        // The key is the app name plus ".expand.zk": an app named order reads order.expand.zk, and
        // a null app name reads null.expand.zk by string concatenation.
        String poolExpandZKList = container.getProperty(needExpandPoolName+"."+"expand.zk");
        // A missing or empty value ends regist after the default registration, leaving
        // isRegisterExpand as it was.
        if(!StringUtils.isEmpty(poolExpandZKList)){
            logger.info("SoaExport found pool {} config the expand zk {},will register the expand zk server",needExpandPoolName,poolExpandZKList);

            // Addresses are separated by ';': "a:2181;b:2181" yields two addresses and two
            // clients, and a trailing ';' adds nothing because split drops trailing empty strings.
            String[] expandZKList = poolExpandZKList.split(";");
            // String.split never returns null, but a value made only of separators, such as ";",
            // yields an empty array, so no map is created and nothing is registered.
            if(expandZKList!=null && expandZKList.length>0){
                Map<String, ZkClient> serviceZkMap = new ConcurrentHashMap<String, ZkClient>();
                // The per-service map goes into expandZkMap before any client is opened, so
                // clients opened before a failing address are still found, unsubscribed and closed
                // by unRegist.
                expandZkMap.put(ServiceRegisterPathDelegate.createChildPath(profile), serviceZkMap);
                for (String expandZk : expandZKList) {
                    // Opens this service's own client per address with 15000 and 60000 as its
                    // timeout arguments. A failure on one address stops the loop, so later
                    // addresses are never registered.
                    ZkClient expandZkClient = new ZkClient(expandZk,15000,60000);
                    // Keyed by the address string; the client is stored before registration on it,
                    // so a failure in registerForExpend still leaves it in the map for unRegist to
                    // close.
                    serviceZkMap.put(expandZk,expandZkClient);

                    registerForExpend(expandZkClient,profile);
                    logger.info("SoaExporter publish service success to zk: "+expandZk+",serviceName:"+profile.getServiceName()+",url:"+profile.getServiceUrl());
                }
                // Set only after every address succeeded; an exception in the loop leaves the flag
                // unchanged while the partly filled map stays in expandZkMap.
                isRegisterExpand = true;
            }
        }

    }

    /**
     * Mirrors the parent's node creation and listener setup, but on the given expand client, using
     * the generate helpers for the roll, refugee and app dictionary nodes. The listeners capture
     * this client and profile, so each one rebuilds only this service's nodes on this ensemble.
     */
    private void registerForExpend(final ZkClient zkClient, final ServiceProfile profile) throws InvalidParamException {

        // The persistent nodes, the roll path among them, are created on this client first, so the
        // ephemeral nodes have their parents.
        createExpandPersistentZnodes(zkClient, profile);
        // Creates the child node holding the profile and the process node under the roll path;
        // both are ephemeral and vanish when this client's session ends.
        createExpandEphemeralZnodes(zkClient, profile);

        // 订阅zk连接状态
        zkClient.subscribeStateChanges(new IZkStateListener() {
            public void handleStateChanged(Watcher.Event.KeeperState state) throws Exception {
                logger.debug("Soa said: zk connection state change to:" + state.toString());
            }

            public void handleNewSession() throws Exception {
                logger.debug("Soa said: Reconnect to zk!!!");
                // zk 断开连接重连后，注册zk临时节点
                createExpandEphemeralZnodes(zkClient, profile);
            }
        });

        // 订阅本机数据临时节点变化
        String childPath = ServiceRegisterPathDelegate.createChildPath(profile);
        // Copies data written to the child node on this ensemble, including updateProfile's
        // writes, into the in-memory profile; a null payload is ignored so the profile is not
        // cleared.
        zkClient.subscribeDataChanges(childPath, new IZkDataListener() {
            public void handleDataChange(String dataPath, Object data) throws Exception {
                if (data != null) {
                    // Assumes the node holds a ServiceProfile, as createExpandEphemeralZnodes and
                    // updateProfile write; other data would throw ClassCastException inside the
                    // listener.
                    ServiceProfile nsp = (ServiceProfile) data;
                    profile.update(nsp);
                }
            }

            public void handleDataDeleted(String dataPath) throws Exception {
                logger.debug("Soa said: " + dataPath + "has deleted!!!");
            }
        });

        // 订阅本机数据临时节点父结点变化
        String parentPath = profile.getParentPath();
        // Any child added or removed under the parent triggers a rebuild; since
        // createExpandEphemeralZnodes checks existence first, it writes nothing when both nodes
        // are still present.
        zkClient.subscribeChildChanges(parentPath, new IZkChildListener() {
            public void handleChildChange(String parentPath,
                                          List<String> currentChilds) throws Exception {

                createExpandEphemeralZnodes(zkClient, profile);
            }
        });

        // 订阅避难所临时节点父结点变化
        String baseCampPath = zkPathDelegate.createBaseCampPath(profile);
        // The path is built through zkPathDelegate, but the subscription is made on this expand
        // client.
        zkClient.subscribeChildChanges(baseCampPath, new IZkChildListener() {
            public void handleChildChange(String parentPath,
                                          List<String> currentChilds) throws Exception {

                // The refugee path is rebuilt on this expand client.
                generateRefugeePath(zkClient, profile, "soa_camps/refugee");
            }
        });

    }

    /**
     * Called on first registration and again from the session and child listeners, so each step
     * checks existence first and tolerates a node created in between.
     */
    private void createExpandEphemeralZnodes(ZkClient zkClient, ServiceProfile profile) throws InvalidParamException {
        // 创建临时子节点
        String parentPath = profile.getParentPath();

        try {
            // A failure to recreate the parent is only logged; the child creation below then fails
            // and reports it if the parent is really missing.
            if (!zkClient.exists(parentPath)) zkClient.createPersistent(parentPath, true);
        }catch (Throwable e){
            logger.error("osoa found service persistent node {} is deleted,recreate failed:{}",parentPath,e);
        }
        String childPath = ServiceRegisterPathDelegate.createChildPath(profile);
        if (!zkClient.exists(childPath)) {
            // The registration time is reset only when the child is about to be created, so the
            // stored data carries the time of this creation and existing nodes keep theirs.
            profile.setRegistTime(new Date());
            try {
                zkClient.createEphemeral(childPath, profile);
            } catch (Exception e) {
                // A node created by a concurrent caller between exists and create is not an error;
                // any other failure is rethrown as InvalidParamException wrapping its cause.
                if (!(e instanceof KeeperException.NodeExistsException)) {
                    throw new InvalidParamException(e.getCause());
                }
            }
        }
        // 创建roll路径并创建临时子节点
        String ipNode = zkPathDelegate.createRollPath(profile) + "/" + ServiceRegisterPathDelegate.getProcessDesc(profile);
        if (!zkClient.exists(ipNode)) {
            try {
                zkClient.createEphemeral(ipNode);
            } catch (Exception e) {
                if (!(e instanceof KeeperException.NodeExistsException)) {
                    throw new InvalidParamException(e.getCause());
                }
            }
        }
    }

    /**
     * Unlike the ephemeral step, a failure to create the parent here throws, which stops
     * registration on this expand client.
     */
    private void createExpandPersistentZnodes(ZkClient zkClient,ServiceProfile profile) throws InvalidParamException {
        String parentPath = profile.getParentPath();

        if (!zkClient.exists(parentPath)) {
            try {
                zkClient.createPersistent(parentPath, true);
            } catch (Exception e) {
                throw new InvalidParamException(e.getCause() + " [parentPath]:" + parentPath, e);
            }
        }
        // 创建roll路径
        generateRollPath(zkClient,profile, "soa_roll");
        // 创建避难所路径
        generateRefugeePath(zkClient,profile, "soa_camps/refugee");

        // 添加应用服务分类字典
        String appcode = profile.getServiceAppName();
        generateAppcode(zkClient,profile, appcode);
    }

    /**
     * Builds rootPath/domain/app/subPath, with a null root treated as empty: root "/soa", domain
     * "d", app "a" and subPath "soa_roll" give "/soa/d/a/soa_roll"; the recursive flag also
     * creates missing ancestors.
     */
    public void generateRollPath(ZkClient zkClient, BaseProfile profile, String subPath) throws InvalidParamException {

        String value = "";
        if(profile==null && subPath!=null){
            throw new InvalidParamException(" Service profile must not null!!!");
        }
        StringBuilder path = new StringBuilder(profile.getRootPath()==null?"":profile.getRootPath());
        path.append("/").append(profile.getDomainName()).append("/").append(profile.getServiceAppName())
                .append("/").append(subPath);

        value = path.toString();
        // A path ending in '/', as from a subPath such as "x/", is not created.
        if (!value.endsWith("/") && !zkClient.exists(value))
            zkClient.createPersistent(value, true);

    }

    /**
     * Same path rule as generateRollPath; with "soa_camps/refugee" the recursive create also makes
     * the intermediate soa_camps node.
     */
    public void generateRefugeePath(ZkClient zkClient, BaseProfile profile, String subPath) throws InvalidParamException {

        String value = "";
        if(profile==null && subPath!=null){
            throw new InvalidParamException(" Service profile must not null!!!");
        }
        StringBuilder path = new StringBuilder(profile.getRootPath()==null?"":profile.getRootPath());
        path.append("/").append(profile.getDomainName()).append("/").append(profile.getServiceAppName())
                .append("/").append(subPath);

        value = path.toString();
        if (!value.endsWith("/") && !zkClient.exists(value)) zkClient.createPersistent(value, true);

    }

    /**
     * Records the service under /AppPathDict as one node named replaceSlash(appPath) + ":" +
     * replaceSlash(appcode); a blank appcode is stored as defaultAppName, and nothing is written
     * when the node exists.
     */
    public void generateAppcode(ZkClient zkClient, BaseProfile profile, String appcode) throws InvalidParamException {
        if (profile == null) {
            throw new InvalidParamException(" Service profile must not null!!!");
        }
        if (SoaUtil.isBlankString(appcode)) {
            appcode = "defaultAppName";
        }
        String filterCode = com.calvatro.soa.common.util.StringUtils.replaceSlash(appcode);
        StringBuilder pathBuilder = new StringBuilder("/AppPathDict");
        String appPath = ServiceRegisterPathDelegate.createAppPath(profile);
        String fAppPath = com.calvatro.soa.common.util.StringUtils.replaceSlash(appPath);
        pathBuilder.append("/").append(fAppPath).append(":").append(filterCode);
        String path = pathBuilder.toString();
        if (!zkClient.exists(path))
            zkClient.createPersistent(path, true);

    }

    /**
     * The default unregistration runs first; then each expand client of this service has its
     * listeners removed, its service node deleted and the client closed.
     */
    @Override
    public void unRegist(ServiceProfile profile,ProviderConfig providerConfig) {

        super.unRegist(profile,providerConfig);

        String servicePath = profile.getServicePath();
        // Only this service's own expand clients are cleared, closed and dropped from the map.
        Map<String, ZkClient> serviceZkMap = expandZkMap.remove(ServiceRegisterPathDelegate.createChildPath(profile));
        if (serviceZkMap != null) {
            for (Map.Entry<String, ZkClient> entry : serviceZkMap.entrySet()) {
                ZkClient zkClient = entry.getValue();
                // All listeners go first, otherwise the child listener could recreate the nodes
                // being deleted.
                zkClient.unsubscribeAll();

                if (zkClient.exists(servicePath)) {
                    zkClient.delete(servicePath);
                }
                // Closing ends the session, so ZooKeeper also removes this client's ephemeral
                // child and roll process nodes.
                zkClient.close();
            }
        }
        // Recomputed rather than cleared, so other services' expand clients keep updateProfile
        // active for them.
        isRegisterExpand = !expandZkMap.isEmpty();
    }

    /**
     * Synchronized on this register, the same lock the parent's app-code listener holds while
     * re-registering, so writes do not interleave with it.
     */
    @Override
    public synchronized void updateProfile(ServiceProfile newProfile) {
        super.updateProfile(newProfile);
        // Writes the new profile to its own service's node on each of that service's expand clients.
        String childPath = newProfile == null ? null : ServiceRegisterPathDelegate.createChildPath(newProfile);
        Map<String, ZkClient> serviceZkMap = childPath == null ? null : expandZkMap.get(childPath);
        // Nothing is written when the service has no expand clients, for example when its app has
        // no expand.zk value.
        if (isRegisterExpand && serviceZkMap != null) {
            for (Map.Entry<String, ZkClient> entry : serviceZkMap.entrySet()) {
                ZkClient zkClient = entry.getValue();
                // Writing here also fires the data listener subscribed on this client, which
                // copies the profile into the registered one.
                zkClient.writeData(childPath, newProfile);
            }
        }
    }
}
