/*
 * Routes each client call to a service locator, chosen by a value read from the call's first
 * argument, using rules kept in ZooKeeper under /Namespace. At construction it reads the rules for
 * the current ZooKeeper namespace and this client's domain into routeMap. Each rule is keyed
 * namespace__pool__routeBy__value and maps to a target namespace. One GroupServiceLocator is then
 * built per key in routeServiceLocatorMap. A child watcher on /Namespace and a data watcher on the
 * pool node rebuild routeMap and call syncRouteInfo, which adds, replaces or drops locators to
 * match; getService(event) looks the key up and falls back to the default locator when no rule
 * matches.
 */
package com.calvatro.soa.client.locator;

import com.calvatro.common.ReflectionUtils;
import com.calvatro.soa.client.event.BaseEvent;
import com.calvatro.soa.client.util.DataType;
import com.calvatro.soa.common.bean.RouteInfo;
import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.dto.ClientProfile;
import com.calvatro.soa.common.dto.ServiceProfile;
import com.calvatro.soa.common.exception.SoaException;
import com.calvatro.soa.common.util.SoaUtil;
import com.calvatro.soa.common.util.ZkUtil;
import com.calvatro.zk.client.IZkChildListener;
import com.calvatro.zk.client.IZkDataListener;
import com.calvatro.zk.client.ZkClient;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该服务定位器用来实现跨Namespace路由功能
 */
public class RouteServiceLocator implements IServiceLocator<ServiceProfile> {

    private Logger logger = LoggerFactory.getLogger(RouteServiceLocator.class);

    /**
     * routeServiceLocatorMap 存放根据routeMap路由出来的目标集群
     * key ： routeMap 的key:所要寻址的目标集群namespace的值
     * value:NamespaceLocatorPair.namespace:目标Namespace
     * NamespaceLocatorPair.serviceLocator:目标服务定位器
     */
    private Map<String, NamespaceLocatorPair> routeServiceLocatorMap = new ConcurrentHashMap<>();
    /**
     * 存放从zk上读取的路由数据
     * key ：namespace,domainName,routedBy,propName
     * value：目标Namespace
     */
    private Map<String, String> routeMap = new ConcurrentHashMap<>();
    /**
     * Pool paths that already have a data watcher, so each pool is subscribed only once.
     */
    private Set<String> observedPoolPaths = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Supplies the domain name and routeBy property that every route key embeds, and is handed to
     * each locator built here.
     */
    private ClientProfile clientProfile;

    /**
     * Serves every call whose route key has no rule in routeMap.
     */
    private IServiceLocator<ServiceProfile> _defaultServiceLocator;

    private ZkClient _routeZkClient;

    /**
     * Root node whose children are namespaces and whose grandchildren are pools carrying RouteInfo
     * data.
     */
    private String basePath = "/Namespace";

    /**
     * Taken only inside createNamespaceLocatorPair; the two maps are concurrent collections and
     * are not guarded by it.
     */
    private Lock lock = new ReentrantLock();

    /**
     * The default locator and ZooKeeper client are set up before the routeBy check, and
     * loadRouteConfig runs last because resolveNamespaceData reads both clientProfile and
     * _routeZkClient. A blank routeBy aborts construction with SoaException, since every route key
     * contains it.
     */
    public RouteServiceLocator(ClientProfile clientProfile) throws SoaException {
        this.clientProfile = clientProfile;
        //初始化默认serviceLocator
        _defaultServiceLocator = new GroupServiceLocator(clientProfile);
        //初始化ZkClient
        _routeZkClient = ZkUtil.getZkClientInstance();
        //如果配置为路由方式，检查routeBy
        String routedBy = clientProfile.getRouteBy();
        if (SoaUtil.isBlankString(routedBy)) {
            throw new SoaException("clientProfile isRouted but routed property is blank");
        }
        //记载路由信息
        loadRouteConfig();
    }

    /**
     * 从zk上读取Namespace的数据
     *
     * @throws SoaException
     */
    private void loadRouteConfig() throws SoaException {
        //如果basePath节点不存在，先创建节点
        if (!_routeZkClient.exists(basePath)) {
            // Creating the node first matters because observeChild skips absent paths, so without
            // it no namespace watcher would ever be registered.
            _routeZkClient.createPersistent(basePath, true);
        }
        // The watcher is registered before the children are read, so a namespace added between the
        // two steps still triggers a rebuild.
        observeChild(basePath);
        List<String> children = _routeZkClient.getChildren(basePath);
        routeMap.putAll(resolveNamespaceData(children));
        // At this point routeServiceLocatorMap is empty, so this only builds locators; the
        // watchers keep the maps in step afterwards through syncRouteInfo.
        addRouteData();
    }

    /**
     * 从zk上读取Namespace数据
     *
     * @param children
     * @throws SoaException
     */
    private Map<String, String> resolveNamespaceData(List<String> children) throws SoaException {
        // Only the child equal to the client's own ZooKeeper namespace, and inside it only the
        // pool equal to domainName, is read; every other node is skipped. Rules are taken only
        // when the node's routeField equals the client's routeBy, so a pool routed by another
        // property yields no keys and gets no data watcher. The result is a fresh map that callers
        // merge into, or reconcile routeMap against.
        String domainName = clientProfile.getDomainName();
        String routeBy = clientProfile.getRouteBy();
        String zkNamespace = ZkUtil.getZkNamespace();
        Map<String, String> result = new HashMap<>();
        //循环Namespace
        if (children != null && children.size() > 0) {
            for (String namespace : children) {
                if (!namespace.equals(zkNamespace)) continue;
                String namespacePath = SoaUtil.getChildFullPath(basePath, namespace);
                List<String> poolNames = _routeZkClient.getChildren(namespacePath);
                if (poolNames == null || poolNames.size() <= 0) continue;
                //循环项目池
                for (String poolName : poolNames) {
                    if (!poolName.equals(domainName)) continue;
                    String poolPath = SoaUtil.getChildFullPath(namespacePath, poolName);
                    RouteInfo data = _routeZkClient.readData(poolPath, true);
                    if (data != null) {
                        //从数据中读取routeMap
                        String routeField = data.getRouteField();
                        Map<String, String> routeMap = data.getRouteMap();
                        if (routeMap != null && routeField != null && routeBy.equals(routeField)) {
                            for (Map.Entry<String, String> entry : routeMap.entrySet()) {
                                String routeVal = entry.getKey();
                                String targetNs = entry.getValue();
                                // Example: namespace ns1, pool orders, routeBy userId and entry 42
                                // -> ns2 give key ns1__orders__userId__42 mapping to ns2.
                                result.put(buildRouteKey(zkNamespace, poolName, routeBy, routeVal), targetNs);
                            }
                        }
                    }

                    //判断本次读取结果中是否有该项目池的路由数据
                    boolean exists = false;
                    // This checks the local result, so the first load from the constructor already
                    // registers the data watcher while the field routeMap is still empty.
                    for (String s : result.keySet()) {
                        // The prefix stops before routeBy and the value, so any key built for this
                        // pool matches it.
                        String prefix = zkNamespace + "__" + poolName;
                        if (s.startsWith(prefix)) {
                            exists = true;
                            break;
                        }
                    }
                    // Set.add returns false for a path already present, so the data watcher is
                    // registered once per pool even though this method runs again on every change.
                    if (exists && observedPoolPaths.add(poolPath)) {
                        //注册观察者（每个项目池只注册一次）
                        observeSpecifyChildData(namespace, poolName, poolPath);
                    }
                }
            }
        }
        return result;
    }

    /**
     * zk观察者方法
     * 1：Namespace观察者（负责namespace发生增加或减少的事件）
     * *
     *
     * @param basePath
     */
    private void observeChild(String basePath) {
        //如果不存在路径就不进行观察
        if (!_routeZkClient.exists(basePath)) {
            return;
        }
        _routeZkClient.subscribeChildChanges(basePath, new IZkChildListener() {
            @Override
            public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
                if (parentPath != null) {
                    // The listener passes the new child list straight in, so the rebuild needs no
                    // second read of /Namespace.
                    Map<String, String> map = resolveNamespaceData(currentChilds);
                    // The whole table is replaced with what is rebuilt from the current children,
                    // without emptying it first, so a concurrent lookup never misses a kept rule.
                    // Keys that disappeared are then dropped from routeServiceLocatorMap by
                    // syncRouteInfo.
                    routeMap.keySet().retainAll(map.keySet());
                    routeMap.putAll(map);
                    syncRouteInfo();
                }
            }
        });
    }

    /**
     * 给路由数据注册观察者，需要特定Namespace下的 某个项目池下的某个key下的数据
     */
    private void observeSpecifyChildData(final String namespace, final String poolName, final String childPath) {
        // routeBy, namespace and poolName are captured when the watcher is registered, so every
        // key the callbacks build has the same layout as the keys resolveNamespaceData made for
        // this pool.
        final String routedBy = clientProfile.getRouteBy();
        _routeZkClient.subscribeDataChanges(childPath, new IZkDataListener() {

            @Override
            public void handleDataDeleted(String dataPath) throws Exception {
                if (!SoaUtil.isBlankString(dataPath)) {
                    // The callback carries no data, so the path is read again; the branch taken
                    // depends on whether anything is still stored there.
                    RouteInfo routeInfo = _routeZkClient.readData(childPath, true);
                    if (routeInfo == null) {
                        // The node is gone with its data, so every route key of this pool is
                        // dropped from the route table by its prefix before syncing.
                        String poolPrefix = buildRouteKey(namespace, poolName, routedBy, "");
                        RouteServiceLocator.this.routeMap.keySet().removeIf(routeKey -> routeKey.startsWith(poolPrefix));
                        syncRouteInfo();
                        return;
                    }

                    String routeField = routeInfo.getRouteField();
                    Map<String, String> routeMap = routeInfo.getRouteMap();
                    // When data is still present, only the keys it lists are removed; other keys
                    // of this pool stay in routeMap until the next full rebuild.
                    if (routeField != null && routeMap != null && routedBy.equals(routeField)) {
                        for (String routeVal : routeMap.keySet()) {
                            //生成当前这个namespace下的key全路径
                            String routeKey = buildRouteKey(namespace, poolName, routedBy, routeVal);
                            //如果当前的属性值不存在于routeMap直接跳过
                            if (RouteServiceLocator.this.routeMap.containsKey(routeKey)) {
                                RouteServiceLocator.this.routeMap.remove(routeKey);
                            }
                        }
                    }
                }
                //同步路由数据
                syncRouteInfo();
            }

            @Override
            public void handleDataChange(String dataPath, Object data) throws Exception {
                // A data change triggers the same full rebuild as a child change. /Namespace is
                // read again because only the pool node's data is passed in. retainAll then drops
                // rules that vanished, and putAll adds or retargets the rest.
                List<String> children = _routeZkClient.getChildren(basePath);
                Map<String, String> map = resolveNamespaceData(children);
                routeMap.keySet().retainAll(map.keySet());
                routeMap.putAll(map);
                //同步路由数据
                syncRouteInfo();
            }
        });
    }


    /**
     * 1:增加或删除路由规则之后需要同步路由数据
     * <p>
     * 2：namespace改变时创建一个新的serviceLocator
     */
    private void syncRouteInfo() throws SoaException {
        // Works in two passes. First, each routeMap key gets a locator that points at its current
        // target namespace. Then locators whose keys are no longer in routeMap are removed. When
        // createNamespaceLocatorPair returns null, a new key is left without a locator and a
        // retargeted key keeps its old one; for a key left without a locator, getService(event)
        // retries creation when called.
        for (Map.Entry<String, String> entry : routeMap.entrySet()) {
            String routeKey = entry.getKey();
            String namespace = entry.getValue();
            //2：key不存在
            if (!routeServiceLocatorMap.containsKey(routeKey)) {
                NamespaceLocatorPair namespaceLocatorPair = createNamespaceLocatorPair(routeKey);
                if (namespaceLocatorPair != null) {
                    routeServiceLocatorMap.put(routeKey, namespaceLocatorPair);
                }
            }
            //3:namespace不一致的时候替换serviceLocator逻辑
            else {
                NamespaceLocatorPair namespaceLocatorPair = routeServiceLocatorMap.get(routeKey);
                // Example: if ns1__orders__userId__42 moves from ns2 to ns3, the stored pair still
                // names ns2, so a new locator for ns3 replaces it.
                if (!namespace.equals(namespaceLocatorPair.getNamespace())) {
                    NamespaceLocatorPair namespaceLocatorPairM = createNamespaceLocatorPair(routeKey);
                    if (namespaceLocatorPairM != null) {
                        routeServiceLocatorMap.put(routeKey, namespaceLocatorPairM);
                    }
                }
            }
        }

        //routeServiceLocatorMap中得到数据要在routeMap中清除掉，已经过时的路由表
        Set<String> removedKeySet = new HashSet<>();
        for (String key : routeServiceLocatorMap.keySet()) {
            if (!routeMap.containsKey(key)) {
                removedKeySet.add(key);
            }
        }
        for (String key : removedKeySet) {
            routeServiceLocatorMap.remove(key);
        }
    }

    /**
     * 针对routeMap中的数据，生成routeServiceLocatorMap
     */
    private void addRouteData() throws SoaException {
        // Only fills in missing locators; unlike syncRouteInfo it neither replaces retargeted ones
        // nor removes stale ones.
        for (Map.Entry<String, String> entry : routeMap.entrySet()) {
            String routeKey = entry.getKey();
            NamespaceLocatorPair namespaceLocatorPair = routeServiceLocatorMap.get(routeKey);
            if (namespaceLocatorPair == null) {
                namespaceLocatorPair = createNamespaceLocatorPair(routeKey);
                if (namespaceLocatorPair != null) {
                    routeServiceLocatorMap.put(routeKey, namespaceLocatorPair);
                }
            }
        }
    }

    @Override
    public ServiceProfile getService() {
        // Delegates to the locator built from clientProfile alone, without any route lookup.
        return _defaultServiceLocator.getService();
    }


    /**
     * Returns the routeBy property of the call's first argument as a string, or null when the call
     * has no arguments or the property cannot be read. Concatenating with an empty string turns a
     * value such as the Long 42 into "42", the form the rule keys hold.
     */
    private String getRoutePropVal(MethodInvocation invocation) throws SoaException {
        //3:获取路由属性的值
        String routedBy = clientProfile.getRouteBy();
        Object[] arguments = invocation.getArguments();
        //如果方法没有参数则返回null
        if (arguments == null || arguments.length == 0) {
            return null;
        }
        //路由属性从第一个参数中获取
        Object inputObj = arguments[0];

        Object propValueByFullPath = getPropValueByFullPath(inputObj, routedBy);

        if (propValueByFullPath == null) {
            return null;
        } else {
            return propValueByFullPath + "";
        }
    }

    @Override
    public Collection<ServiceProfile> getAllService() {
        // Returns an empty list rather than gathering services from the default and routed
        // locators.
        return Collections.emptyList();
    }

    @Override
    public ServiceProfile getService(BaseEvent event) {
        // The key is built from the current ZooKeeper namespace, the domain name, routeBy and the
        // call's value, in the same layout resolveNamespaceData writes. A missing value fails the
        // call, while a value with no rule falls back to the default locator. A rule that has no
        // locator yet gets one built on demand, and the call fails if that build also fails.
        // SoaException is logged and rethrown unchecked.
        String zkNamespace = ZkUtil.getZkNamespace();
        try {
            MethodInvocation invocation = event.getInvocation();
            String routeVal = getRoutePropVal(invocation);
            // A value whose string form is "null" is rejected as well as a missing one.
            if (SoaUtil.isBlankString(routeVal) || "null".equals(routeVal)) {
                throw new RuntimeException("route value is null can't route to the service");
            }
            String routeKey = buildRouteKey(zkNamespace, clientProfile.getDomainName(), clientProfile.getRouteBy(), routeVal);
            String nameSpace = routeMap.get(routeKey);
            //该业务的key为routeKey没有路由规则的返回存放于当前路径
            if (nameSpace == null) {
                return getService();
            } else {
                NamespaceLocatorPair namespaceLocatorPair = routeServiceLocatorMap.get(routeKey);
                //可能发生namespaceLocatorPair没有与该routeKey有映射的namespaceLocatorPair
                if (namespaceLocatorPair == null) {
                    namespaceLocatorPair = createNamespaceLocatorPair(routeKey);
                    if (namespaceLocatorPair == null) {
                        throw new RuntimeException("routeKey:" + routeKey + " can't find any serviceLocator,please check your namespace setting in oma");
                    }
                    routeServiceLocatorMap.put(routeKey, namespaceLocatorPair);
                }
                return namespaceLocatorPair.getServiceLocator().getService(event);
            }

        } catch (SoaException e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 构建routeKey值
     *
     * @param namespace
     * @param poolName
     * @param routeBy
     * @param routeValue
     * @return
     */
    private String buildRouteKey(String namespace, String poolName, String routeBy, String routeValue) {
        // Example: (ns1, orders, userId, 42) gives ns1__orders__userId__42; an empty routeValue
        // gives the pool prefix used in handleDataDeleted.
        String separateKey = "__";
        return namespace + separateKey + poolName + separateKey + routeBy + separateKey + routeValue;
    }


    /**
     * 动态配置serviceLocator
     *
     * @param routeKey
     */
    private NamespaceLocatorPair createNamespaceLocatorPair(String routeKey) throws SoaException {
        // Builds a GroupServiceLocator whose server list points at the target namespace of
        // routeKey. Everything before the first slash of cluster1.serverList is kept and the
        // target namespace is appended, so a:1,b:2/ns1 with target ns2 becomes a:1,b:2/ns2. Any
        // exception, including a blank property, is logged and turns into a null return, so every
        // caller checks for null. The lock lets only one thread build at a time.
        try {
            lock.lock();
            String namespace = routeMap.get(routeKey);
            String serverList = ProperitesContainer.provider().getProperty("cluster1.serverList");
            if (SoaUtil.isBlankString(serverList)) {
                throw new SoaException("soa initial error");
            }
            int indexOf = serverList.indexOf("/");
            String rootPath = null;
            if (indexOf >= 0) {
                rootPath = serverList.substring(0, indexOf);
            } else {
                rootPath = serverList;
            }
            serverList = rootPath + "/" + namespace;
            IServiceLocator<ServiceProfile> serviceLocator = new GroupServiceLocator(clientProfile, formatPath(serverList));
            return new NamespaceLocatorPair(namespace, serviceLocator);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Keeps the namespace a locator was built for beside the locator, so syncRouteInfo can tell
     * when a rule has been pointed at another namespace.
     */
    private class NamespaceLocatorPair {
        public NamespaceLocatorPair() {
        }

        public NamespaceLocatorPair(String namespace, IServiceLocator<ServiceProfile> serviceLocator) {
            this.namespace = namespace;
            this.serviceLocator = serviceLocator;
        }

        private String namespace;
        private IServiceLocator<ServiceProfile> serviceLocator;

        public String getNamespace() {
            return namespace;
        }

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public IServiceLocator<ServiceProfile> getServiceLocator() {
            return serviceLocator;
        }

        public void setServiceLocator(IServiceLocator<ServiceProfile> serviceLocator) {
            this.serviceLocator = serviceLocator;
        }
    }

    /**
     * 按属性路径获取属性值
     *
     * @param object
     * @param associationPath
     * @return
     */
    private Object getPropValueByFullPath(Object object, String associationPath) {
        //对象为空时没有属性值，由getService(event)拒绝
        if (object == null)
            return null;
        //如果是嵌套对象格式
        if (associationPath.contains(".")) {
            // A dotted path is split at its first dot and resolved one level per recursive call:
            // for order.user.id the field order is read, then user.id is resolved on its value. A
            // missing field, a null value along the way, or a collection or map field all yield
            // null, which getService(event) then rejects.
            String outerProp = associationPath.substring(0, associationPath.indexOf("."));
            String innerProp = associationPath.substring(associationPath.indexOf(".") + 1);
            Field field = ReflectionUtils.getFieldWithName(object.getClass(), outerProp, false);
            if (field == null)
                return null;
            int type = DataType.getDataType(field.getType());
            if (DataType.isCollectionType(type)) {
                //暂时路由不支持属性为集合
                return null;
            } else if (DataType.isMapType(type)) {
                //暂时假设不支持map
                return null;
            } else {
                Object fieldVal = ReflectionUtils.getFieldValue(object, field);
                return getPropValueByFullPath(fieldVal, innerProp);
            }
        } else {
            //普通字段
            Field field = ReflectionUtils.getFieldWithName(object.getClass(), associationPath, false);
            if (field == null)
                return null;
            return ReflectionUtils.getFieldValue(object, field);
        }
    }

    /**
     * 获取集合泛型类型(暂不考虑Map的泛型情况)
     *
     * @param field
     * @return
     */
    public static Class getGenericCollectionType(Field field) {
        // The field's generic type must be parameterized or this cast throws ClassCastException.
        // The first type argument is returned, and its cast to Class fails the same way if it is
        // itself a parameterized type or a wildcard.
        ParameterizedType pt = (ParameterizedType) field.getGenericType();
        if (pt.getActualTypeArguments().length > 0) {
            return (Class) pt.getActualTypeArguments()[0];
        } else {
            return null;
        }
    }

    /**
     * 获取map泛型类型(目前假设map不支持)
     *
     * @param field
     * @return
     */
    public static Class[] getGenericMapType(Field field) {
        // Uses the same casts as getGenericCollectionType, and returns the key and value types
        // only when at least two type arguments exist; otherwise it returns null.
        ParameterizedType pt = (ParameterizedType) field.getGenericType();
        if (pt.getActualTypeArguments().length > 1) {
            Class[] classes = new Class[2];
            classes[0] = (Class) pt.getActualTypeArguments()[0];
            classes[1] = (Class) pt.getActualTypeArguments()[1];
            return classes;
        } else {
            return null;
        }
    }

    private String formatPath(String path) {
        if (path == null) {
            return null;
        }
        // The regex /+/ matches two or more consecutive slashes, so both a//b and a///b become
        // a/b.
        return path.replaceAll("/+/", "/");
    }

}
