/*
 * Publishes provider services on one shared ZooKeeper client. regist translates the app code and,
 * on a profile's first registration, subscribes to /ServiceAppCodeRelation. It then creates the
 * persistent nodes, then the ephemeral child and roll process nodes, and subscribes four listeners
 * that rebuild them. The task that unsubscribes those four is stored in registeredListeners under
 * the child path. updateProfile writes only to services found in that map, and unRegist removes
 * the entry, unsubscribes and then deletes the nodes, so regist must come first. updateProfile and
 * the app-code listener both lock this register, so a domain change re-registers the service
 * without an update in between.
 */
package com.calvatro.soa.register;

import com.calvatro.soa.annotation.ServiceAppCodeRecordInZk;
import com.calvatro.soa.common.dto.ServiceProfile;
import com.calvatro.soa.common.exception.InvalidParamException;
import com.calvatro.soa.common.exception.SoaException;
import com.calvatro.soa.common.util.ServiceRegisterPathDelegate;
import com.calvatro.soa.common.util.ZkUtil;
import com.calvatro.soa.provider.ProviderConfig;
import com.calvatro.zk.client.IZkChildListener;
import com.calvatro.zk.client.IZkDataListener;
import com.calvatro.zk.client.IZkStateListener;
import com.calvatro.zk.client.ZkClient;
import com.calvatro.zk.client.exception.ZkNodeExistsException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 提供者注册中心处理类
 */
public class ServiceProviderZkRegister implements IServiceProviderRegister {

    private Logger logger = LoggerFactory.getLogger(ServiceProviderZkRegister.class);

    /**
     * One client serves every service registered through this instance, so unRegist removes
     * listeners one by one rather than all at once.
     */
    private ZkClient _zkClient = null; // 创建zk客户端类

    protected ServiceRegisterPathDelegate zkPathDelegate = null;

    /**
     * Overwritten by each createPersistentZnodes call; regist copies it right after that call, so
     * each child listener keeps its own service's parent path even after later registrations
     * change the field.
     */
    private String parentPath = "";

    /**
     * Maps each registered service's child path to the unsubscribing of the listeners regist set up
     * for it. unRegist runs and removes it, and updateProfile writes only to a service present here.
     */
    private Map<String, Runnable> registeredListeners = new ConcurrentHashMap<String, Runnable>();

    /**
     * Uses the client ZkUtil.getZkClientInstance returns; the delegate is built on that same
     * client.
     */
    public ServiceProviderZkRegister() throws SoaException {
        this._zkClient = ZkUtil.getZkClientInstance();
        zkPathDelegate = new ServiceRegisterPathDelegate(_zkClient);
    }

    /**
     * Same as the default constructor, but with the client ZkUtil returns for the given connect
     * string.
     */
    public ServiceProviderZkRegister(String zkConnectStr) throws SoaException {
        this._zkClient = ZkUtil.getZkClientInstanceByConnStr(zkConnectStr);
        zkPathDelegate = new ServiceRegisterPathDelegate(_zkClient);
    }

    /**
     * zk 注册服务
     *
     * @param profile ,the service information
     */
    @Override
    public void regist(final ServiceProfile profile,final ProviderConfig providerConfig) throws InvalidParamException {

        // Runs before listenerServiceAppCode, which subscribes to /ServiceAppCodeRelation only
        // when getRegistCount() reads 1.
        profile.increaseRegisterTime();

        // 根据系统 code 处理服务所属的应用域
        ServiceAppCodeRecordInZk.translateServiceAppCode2Domain(_zkClient, profile, null);

        // 监听服务的变化，在服务的注册前进行监听
        listenerServiceAppCode(_zkClient, this, profile, providerConfig);

        // 创建持久结点
        createPersistentZnodes(profile,providerConfig);


        // 创建临时子结点
        createEphemeralZnodes(profile,providerConfig);


        // 订阅zk连接状态
        final IZkStateListener stateListener = new IZkStateListener() {
            public void handleStateChanged(Watcher.Event.KeeperState state) throws Exception {
                logger.debug("Soa said: zk connection state change to:" + state.toString());
            }

            public void handleNewSession() throws Exception {
                logger.debug("Soa said: Reconnect to zk!!!");
                // zk 断开连接重连后，注册zk临时节点
                createEphemeralZnodes(profile,providerConfig);
            }
        };
        // Subscribed on the shared client; a new session recreates this service's ephemeral nodes
        // because the old session's ones are gone.
        _zkClient.subscribeStateChanges(stateListener);

        // 订阅本机数据临时节点变化
        final String childPath = ServiceRegisterPathDelegate.createChildPath(profile);
        final IZkDataListener dataListener = new IZkDataListener() {
            public void handleDataChange(String dataPath, Object data) throws Exception {
                if (data != null) {
                    ServiceProfile nsp = (ServiceProfile) data;
                    profile.update(nsp);
                }
            }

            public void handleDataDeleted(String dataPath) throws Exception {
                logger.debug("Soa said: " + dataPath + "has deleted!!!");
            }
        };
        // Remote writes to this child node, including updateProfile's, are copied into the
        // in-memory profile; null data is ignored.
        _zkClient.subscribeDataChanges(childPath, dataListener);

        // 订阅本机数据临时节点父结点变化
        final String listenedParentPath = parentPath;
        final IZkChildListener childListener = new IZkChildListener() {
            public void handleChildChange(String parentPath,
                                          List<String> currentChilds) throws Exception {

                // Recreates this process's ephemeral nodes whenever the parent's children change,
                // for example after an external delete, until unRegist unsubscribes it.
                createEphemeralZnodes(profile,providerConfig);
            }
        };
        _zkClient.subscribeChildChanges(listenedParentPath, childListener);

        // 订阅避难所临时节点父结点变化
        final String baseCampPath = zkPathDelegate.createBaseCampPath(profile);
        final IZkChildListener baseCampListener = new IZkChildListener() {
            public void handleChildChange(String parentPath,
                                          List<String> currentChilds) throws Exception {

                // Rebuilds the refugee path whenever the base camp's children change.
                zkPathDelegate.createRefugeePath(profile);
            }
        };
        _zkClient.subscribeChildChanges(baseCampPath, baseCampListener);

        // Put last, so a failure part-way through leaves updateProfile as a no-op.
        registeredListeners.put(childPath, new Runnable() {
            public void run() {
                // Each listener instance is removed individually, so listeners of other services
                // on the shared client stay subscribed.
                _zkClient.unsubscribeStateChanges(stateListener);
                _zkClient.unsubscribeDataChanges(childPath, dataListener);
                _zkClient.unsubscribeChildChanges(listenedParentPath, childListener);
                _zkClient.unsubscribeChildChanges(baseCampPath, baseCampListener);
            }
        });
    }

    /**
     * This listener is not stored in registeredListeners, so unRegist leaves it subscribed and it
     * keeps watching across re-registrations.
     */
    private void listenerServiceAppCode(final ZkClient zkClient, final ServiceProviderZkRegister serviceProviderZkRegister, final ServiceProfile profile, final ProviderConfig providerConfig) {

        if (profile.getRegistCount().get() == 1) {

            _zkClient.subscribeDataChanges("/ServiceAppCodeRelation", new IZkDataListener() {
                public void handleDataChange(String dataPath, Object data) throws Exception {

                    // Holds the register's lock, so updateProfile never writes while the service is
                    // being re-registered.
                    synchronized (serviceProviderZkRegister) {
                        profile.reSetServicePath();
                        // Re-registers only a service still registered, and only when the translation
                        // reports that the domain changed. The node paths are cleared first so they
                        // are rebuilt for the new domain.
                        if (serviceProviderZkRegister.registeredListeners.containsKey(ServiceRegisterPathDelegate.createChildPath(profile))
                                && ServiceAppCodeRecordInZk.translateServiceAppCode2Domain(_zkClient, profile, null)) {
                            // unRegist removes the old nodes and listeners; regist then rebuilds
                            // both, and an InvalidParamException it throws propagates out of this
                            // callback.
                            serviceProviderZkRegister.unRegist(profile,providerConfig);
                            profile.clearParentPath();
                            profile.reSetServicePath();
                            serviceProviderZkRegister.regist(profile,providerConfig);
                        }
                    }
                }

                // A deleted relation node is only logged; registrations stay as they are.
                public void handleDataDeleted(String dataPath) throws Exception {
                    logger.error("data delete for path {}", dataPath);


                }
            });
        }
    }

    /**
     * Runs on registration and again from the session and child listeners, so each step checks
     * existence and accepts a node created in between, whether reported as ZooKeeper's
     * NodeExistsException or the client library's ZkNodeExistsException.
     */
    private void createEphemeralZnodes(ServiceProfile profile,ProviderConfig providerConfig) throws InvalidParamException {
        // 创建临时子节点
        String parentPath = profile.getParentPath();

        try {
            // A failed parent recreation is only logged; the child creation below then fails and
            // reports it.
            if (!_zkClient.exists(parentPath)) _zkClient.createPersistent(parentPath, true);
        }catch (Throwable e){
            logger.error("osoa found service persistent node {} is deleted,recreate failed:{}",parentPath,e);
        }
        String childPath = ServiceRegisterPathDelegate.createChildPath(profile);
        if (!_zkClient.exists(childPath)) {
            // The time is reset only when the child is about to be created, so the stored data
            // records this creation.
            profile.setRegistTime(new Date());
            try {
                _zkClient.createEphemeral(childPath, profile);
            } catch (Exception e) {
                if (!(e instanceof KeeperException.NodeExistsException) && !((Object) e instanceof ZkNodeExistsException))
                    throw new InvalidParamException(e.getCause());
            }
        }
        // 创建roll路径并创建临时子节点
        String ipNode = zkPathDelegate.createRollPath(profile) + "/" + ServiceRegisterPathDelegate.getProcessDesc(profile);
        if (!_zkClient.exists(ipNode)) {
            try {
                _zkClient.createEphemeral(ipNode);
            } catch (Exception e) {
                if (!(e instanceof KeeperException.NodeExistsException) && !((Object) e instanceof ZkNodeExistsException))
                    throw new InvalidParamException(e.getCause());
            }
        }

        // Runs on every call, including those from listeners, after both ephemeral nodes are in
        // place.
        zkPathDelegate.recordServerCampsIfNeed(profile,providerConfig);

    }


    private void createExpandEphemeralZnodes(ZkClient zkClient,ServiceProfile profile) throws InvalidParamException {
        // 创建临时子节点
        String parentPath = profile.getParentPath();

        try {
            if (!zkClient.exists(parentPath)) zkClient.createPersistent(parentPath, true);
        }catch (Throwable e){
            logger.error("osoa found service persistent node {} is deleted,recreate failed:{}",parentPath,e);
        }
        String childPath = ServiceRegisterPathDelegate.createChildPath(profile);
        if (!zkClient.exists(childPath)) {
            profile.setRegistTime(new Date());
            try {
                zkClient.createEphemeral(childPath, profile);
            } catch (Exception e) {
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
     * 创建持久结点的zk path
     *
     * @param profile
     */
    private void createPersistentZnodes(ServiceProfile profile,ProviderConfig providerConfig) throws InvalidParamException {

        String rollPath = "";
        String refugeePath = "";
        // Sets the shared field that regist reads right after this call.
        parentPath = profile.getParentPath();

        if (!_zkClient.exists(parentPath)) {
            try {
                _zkClient.createPersistent(parentPath, true);
            } catch (Exception e) {
                // A creation failure stops regist before the ephemeral nodes and listeners are set
                // up, so nothing is added to registeredListeners.
                throw new InvalidParamException(e.getCause() + " [parentPath]:" + parentPath, e);
            }
        }
        // 创建roll路径
        rollPath = zkPathDelegate.createRollPath(profile);

        // 创建避难所路径
        refugeePath = zkPathDelegate.createRefugeePath(profile);

        // 添加应用服务分类字典
        String appcode = profile.getServiceAppName();
        zkPathDelegate.createAppcodeDict(profile, appcode);

        // Only the default registration records this relation; the expand subclass's persistent
        // step does not.
        zkPathDelegate.recordAnnotationServiceRelation(profile);

    }

    private void createExpandPersistentZnodes(ZkClient zkClient,ServiceProfile profile) throws InvalidParamException {

        String rollPath = "";
        String refugeePath = "";
        parentPath = profile.getParentPath();

        if (!zkClient.exists(parentPath)) {
            try {
                zkClient.createPersistent(parentPath, true);
            } catch (Exception e) {
                throw new InvalidParamException(e.getCause() + " [parentPath]:" + parentPath, e);
            }
        }
        // 创建roll路径
        rollPath = zkPathDelegate.createRollPath(profile);
        // 创建避难所路径
        refugeePath = zkPathDelegate.createRefugeePath(profile);

        // 添加应用服务分类字典
        String appcode = profile.getServiceAppName();
        zkPathDelegate.createAppcodeDict(profile, appcode);
    }


    /**
     * Synchronized on this register, the lock the app-code listener holds while re-registering.
     */
    @Override
    public synchronized void updateProfile(ServiceProfile newProfile) {
        // Writes to the node of the service the new profile belongs to, if that service is registered.
        String childPath = newProfile == null ? null : ServiceRegisterPathDelegate.createChildPath(newProfile);
        // A null profile, or one whose service is not in registeredListeners, writes nothing, so
        // no write happens before regist or after unRegist.
        if (childPath != null && registeredListeners.containsKey(childPath)) {
            _zkClient.writeData(childPath, newProfile);
        }
    }

    @Override
    public void unRegist(ServiceProfile profile,ProviderConfig providerConfig) {
        // Listeners are removed before the delete, so they cannot recreate the nodes being removed.
        Runnable unsubscribe = registeredListeners.remove(ServiceRegisterPathDelegate.createChildPath(profile));
        if (unsubscribe != null) unsubscribe.run();

        String servicePath = profile.getServicePath();
        if (_zkClient.exists(servicePath)) {
            _zkClient.delete(servicePath);
        }

        String rollPath = null;
        // A failure on the roll node is only logged, so destroyServerCampsIfNeed still runs.
        try {
            rollPath = zkPathDelegate.createRollPath(profile) + "/" + ServiceRegisterPathDelegate.getProcessDesc(profile);
            if (_zkClient.exists(rollPath)) {
                _zkClient.delete(rollPath);
            }
        } catch (Exception e) {
            logger.error("unRegist serviceProfile {} delete soa_roll {} error", profile, rollPath, e);
        }

        zkPathDelegate.destroyServerCampsIfNeed(profile,providerConfig);
    }


}
