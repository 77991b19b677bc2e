/*
 * Registers its own public methods as diagnostic HTTP endpoints on a
 * CloudRequestMappingHandlerMapping under the cloud context path; that mapping creates it and
 * calls registerPathInfo from afterPropertiesSet. The endpoints list the current handler mappings
 * as JSON grouped by exported interface, query instances from Curator ServiceDiscovery, read
 * Ribbon load balancer server lists through SpringClientFactory, force a refresh of those lists,
 * and look up beans in the Spring context. Plain text replies come from the nested Response
 * helper.
 */
package com.calvatro.soa.cloud.mvc.mapping.export;

import static com.netflix.loadbalancer.AbstractLoadBalancer.ServerGroup.ALL;
import static com.netflix.loadbalancer.AbstractLoadBalancer.ServerGroup.STATUS_NOT_UP;
import static com.netflix.loadbalancer.AbstractLoadBalancer.ServerGroup.STATUS_UP;

import com.alibaba.fastjson.JSON;
import com.netflix.loadbalancer.AbstractLoadBalancer.ServerGroup;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.DynamicServerListLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.mvc.mapping.CloudRequestMappingHandlerMapping;
import com.calvatro.soa.cloud.util.HttpPathUtils;
import com.calvatro.soa.common.spring.SoaSpringContext;
import com.calvatro.soa.model.cloud.export.ExportInterfaceInfo;
import com.calvatro.soa.model.cloud.export.ExportMethodInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

public class CloudMappingExporter {
    private static final Logger log = LoggerFactory.getLogger(CloudMappingExporter.class);
    /**
     * May be null when no discovery bean exists; instanceInfoForZk checks for this.
     */
    private ServiceDiscovery<ZookeeperInstance> serviceDiscovery;
    private CloudRequestMappingHandlerMapping handlerMapping;
    private DiscoveryClientProperties properties;

    public CloudMappingExporter(
            ServiceDiscovery<ZookeeperInstance> serviceDiscovery,
            CloudRequestMappingHandlerMapping handlerMapping,
            DiscoveryClientProperties properties) {
        this.serviceDiscovery = serviceDiscovery;
        this.handlerMapping = handlerMapping;
        this.properties = properties;
    }

    /**
     * Each call maps one public method of this class, found by name and exact parameter types;
     * handleMethodMap gets two paths, the configured info path and /pathInfo.
     */
    public void registerPathInfo() {
        registerPathInfo("handleMethodMap", null, "/" + properties.getCloudMappingInfoPath(), "/pathInfo");
        registerPathInfo("instanceInfoForZk", new Class[]{String.class}, "/instance/info/zk");
        registerPathInfo("instanceNames", null, "/instance/names");
        registerPathInfo("instanceInfoForMemory", new Class[]{String.class}, "/instance/info/memory");
        registerPathInfo("instanceInfoReload", new Class[]{String.class, boolean.class}, "/instance/reload");
        registerPathInfo("getBeans", new Class[]{String.class, String.class}, "/env/bean");

    }

    /**
     * If the lookup fails, the stack trace is printed and only that endpoint is skipped. The
     * varargs array is rewritten in place, so "/instance/names" with context "/cloud" becomes
     * HttpPathUtils.requestUri("/cloud/instance/names").
     */
    private void registerPathInfo(String methodName, Class<?>[] paramTypes, String... paths) {
        Method method = null;
        try {
            if (paramTypes == null) {
                method = getClass().getMethod(methodName);
            } else {
                method = getClass().getMethod(methodName, paramTypes);
            }
            if (ArrayUtils.isNotEmpty(paths)) {
                for (int i = 0; i < paths.length; i++) {
                    paths[i] = HttpPathUtils.requestUri(properties.getCloudContextPath() + (paths[i]));
                }
            }
            // Registered with this instance as the handler, so requests invoke these methods
            // directly on the exporter.
            handlerMapping.registerMapping(RequestMappingInfo.paths(paths).build(), this, method);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

    }

    /**
     * 输出当前服务方法 映射关系
     */
    public Object handleMethodMap() {
        // Reads the mapping's live table at request time, so it includes these endpoints and any
        // mapping added later.
        return JSON.toJSONString(handleMapToString(handlerMapping.getHandlerMethods()), true);
    }

    /**
     * Groups every mapping by the name of its export interface (resolved again via
     * getExportInterfaceClass, because the cache has been cleared by then); an empty table returns
     * "".
     */
    private Object handleMapToString(Map<RequestMappingInfo, HandlerMethod> handlerMethods) {
        if (CollectionUtils.isEmpty(handlerMethods)) {
            return "";
        }
        Map<String, List<ExportMethodInfo>> applicationResult = new HashMap<>();
        handlerMethods.forEach((info, handlerMethod) -> {
            Class<?> handlerType = handlerMethod.getMethod().getDeclaringClass();

            Class<?> interfaceClass = CloudRequestMappingHandlerMapping.ClassOverrideInfo.getExportInterfaceClass(handlerType);
            // True for methods declared in CloudMappingExporter or one of its supertypes, marking
            // the exporter's own endpoints.
            boolean isManager = handlerType.isAssignableFrom(CloudMappingExporter.class);
            List<ExportMethodInfo> methodInfoList = applicationResult.get(interfaceClass.getName());
            if (CollectionUtils.isEmpty(methodInfoList)) {
                methodInfoList = new ArrayList<>();
                applicationResult.put(interfaceClass.getName(), methodInfoList);
            }
            methodInfoList.add(new ExportMethodInfo(handlerMethod.getMethod().getName(),
                    handlerMethod.getMethod().toString(),
                    handlerType.getName(),
                    info.getPatternsCondition().getPatterns(),
                    isManager));
        });

        List<ExportInterfaceInfo> interfaceInfos = new ArrayList<>();
        // An interface is marked as the exporter's own based on its first method entry only.
        applicationResult.forEach((k, v) -> interfaceInfos.add(new ExportInterfaceInfo(k, v, !CollectionUtils.isEmpty(v) && v.get(0).isManager())));
        return interfaceInfos;
    }

    /**
     * 查询 zk 中的 instance 信息
     *
     * @param serviceId 服务名称
     * @throws Exception
     */
    public Object instanceInfoForZk(@RequestParam(value = "serviceId", required = false) String serviceId) throws Exception {
        if (serviceDiscovery == null) {
            return Response.error("");
        }
        // Without serviceId, every registered name is queried; a name whose query throws is
        // printed and left out of the result.
        if (StringUtils.isEmpty(serviceId)) {
            Map<String, Collection<ServiceInstance<ZookeeperInstance>>> result = new HashMap<>();
            serviceDiscovery.queryForNames().forEach(name -> {
                try {
                    result.put(name, serviceDiscovery.queryForInstances(name));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            return Response.ok(result);
        }
        // A single-service reply is the raw instance collection, not wrapped by Response.
        return serviceDiscovery.queryForInstances(serviceId);
    }

    /**
     * 获取名称数组
     *
     * @throws Exception
     */
    public Object instanceNames() throws Exception {
        // These are the names of Ribbon client contexts already created in this process, not the
        // services registered in ZooKeeper.
        SpringClientFactory springClientFactory = SoaSpringContext.getBean(SpringClientFactory.class);
        return springClientFactory.getContextNames();
    }

    /**
     * 如果serviceId为空，则输出 所有服务对应的 instance 不为空则获取当前 serviceId instance 但是内存中
     * 已启动的Spring context 有可能已经下线
     *
     * @param serviceId
     */
    public Object instanceInfoForMemory(@RequestParam(value = "serviceId", required = false) String serviceId) {
        SpringClientFactory springClientFactory = SoaSpringContext.getBean(SpringClientFactory.class);
        if (StringUtils.hasText(serviceId) && !springClientFactory.getContextNames().contains(serviceId)) {
            return Response.disabledService(serviceId);
        }
        Map<String, Object> instanceInfoList = new HashMap<>();
        if (StringUtils.hasText(serviceId)) {
            instanceInfoList.put(serviceId, instanceListForName(serviceId, springClientFactory));
            return instanceInfoList;
        }
        springClientFactory.getContextNames().forEach(name -> instanceInfoList.put(name, instanceListForName(name, springClientFactory)));
        return instanceInfoList;
    }

    /**
     * BaseLoadBalancer provides all three groups; any other balancer gives only ALL and, from
     * getReachableServers, STATUS_UP.
     */
    public Map<ServerGroup, List<Server>> instanceListForName(String serviceId, SpringClientFactory springClientFactory) {
        Map<ServerGroup, List<Server>> instanceInfo = new HashMap<>(4);
        ILoadBalancer iLoadBalancer = springClientFactory.getLoadBalancer(serviceId);
        if (iLoadBalancer instanceof BaseLoadBalancer) {
            BaseLoadBalancer baseLoadBalancer = (BaseLoadBalancer) iLoadBalancer;
            instanceInfo.put(ALL, baseLoadBalancer.getServerList(ALL));
            instanceInfo.put(STATUS_UP, baseLoadBalancer.getServerList(STATUS_UP));
            instanceInfo.put(STATUS_NOT_UP, baseLoadBalancer.getServerList(STATUS_NOT_UP));
        } else {
            instanceInfo.put(ALL, iLoadBalancer.getAllServers());
            instanceInfo.put(STATUS_UP, iLoadBalancer.getReachableServers());
        }
        return instanceInfo;
    }

    /**
     * 1.强制刷新所有 context 中的 instance 列表
     * 2.强制刷新指定 context 中的 instance 列表
     *
     * @param serviceId
     * @param force
     */
    public Object instanceInfoReload(@RequestParam(value = "serviceId", required = false) String serviceId, @RequestParam(value = "force", required = false) boolean force) {
        // Cases: no serviceId and no force returns a message; an unknown id without force returns
        // disabledService; any id with force refreshes that one (even if unknown); no id with
        // force refreshes all contexts. A known id without force falls through to null, and
        // nothing is refreshed.
        SpringClientFactory springClientFactory = SoaSpringContext.getBean(SpringClientFactory.class);
        if (StringUtils.isEmpty(serviceId) && !force) {
            return Response.disabledService("serviceId can't be null");
        }
        if (StringUtils.hasText(serviceId) && !springClientFactory.getContextNames().contains(serviceId) && !force) {
            return Response.disabledService(serviceId);
        }
        if (StringUtils.hasText(serviceId) && force) {
            return refreshServiceInstance(serviceId, springClientFactory);
        }
        if (StringUtils.isEmpty(serviceId) && force) {
            List<Map<ServerGroup, List<Server>>> result = new ArrayList<>();
            springClientFactory.getContextNames().forEach(name -> result.add(refreshServiceInstance(name, springClientFactory)));
            return result;
        }
        return null;
    }

    /**
     * Only a DynamicServerListLoadBalancer can be refreshed; for other types an error is logged
     * and the unchanged lists are returned.
     */
    public Map<ServerGroup, List<Server>> refreshServiceInstance(String serviceId, SpringClientFactory springClientFactory) {
        ILoadBalancer iLoadBalancer = springClientFactory.getLoadBalancer(serviceId);
        if (iLoadBalancer instanceof DynamicServerListLoadBalancer) {
            DynamicServerListLoadBalancer dynamicServerListLoadBalancer = (DynamicServerListLoadBalancer) iLoadBalancer;
            dynamicServerListLoadBalancer.updateListOfServers();
        } else {
            if (log.isErrorEnabled()) {
                log.error("can not refresh load balancer class : {}", iLoadBalancer.getClass());
            }
        }
        return instanceListForName(serviceId, springClientFactory);
    }

    /**
     * When both are given, clazz overrides the result of name; with neither, "" is returned. Any
     * failure yields a message naming name, or clazz if name is empty.
     */
    public Object getBeans(@RequestParam(value = "name", required = false) String name, @RequestParam(value = "clazz", required = false) String clazz) {
        Object bean = "";
        try {
            if (StringUtils.hasText(name)) {
                bean = SoaSpringContext.getBean(name);
            }
            if (StringUtils.hasText(clazz)) {
                // 只加载类不初始化，避免经接口触发任意类的静态初始化
                bean = SoaSpringContext.getBeansOfType(Class.forName(clazz, false, ClassUtils.getDefaultClassLoader()));
            }
        } catch (Exception e) {
            return "当前 bean 不存在或未初始化：" + (StringUtils.hasText(name) ? name : clazz);
        }
        return bean.toString();
    }

    /**
     * Builds replies: ok returns the data unchanged, and the other two prefix the message with
     * fixed Chinese text.
     */
    static class Response {

        public static Object ok(Object data) {
            return data;
        }

        public static String error(String msg) {
            return "系统异常，请稍候重试: " + msg;
        }

        public static String disabledService(String msg) {
            return "当前服务未初始化，或不存在:" + msg;
        }
    }

}
