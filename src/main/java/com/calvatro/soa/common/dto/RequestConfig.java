/*
 * Carries the settings one remote call needs on top of the BaseProfile naming fields: target,
 * client identity, timeouts, retry and throttle switches, routing, group, enum instances for JSON
 * reading, REST method and context path, and the server version locator policy. Timeout and
 * throttle defaults come from client properties each time an instance is built. equals and
 * hashCode look only at the service identity fields. Two configs for the same service, target and
 * group therefore match whatever their timeouts or switches.
 */
package com.calvatro.soa.common.dto;

import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.constants.ServerVersionLocatorPolicy;
import com.calvatro.soa.common.util.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.springframework.web.bind.annotation.RequestMethod;

/*
 * 一次请求需要的全局配置
 */
public class RequestConfig extends BaseProfile {
    private String target;
    private String clientAppName;
    private String clientVersion;

    /**
     * Read from wait.timeout, or else 51, for each instance; getTimeout boxes it and setTimeout
     * unboxes, so passing null throws NullPointerException.
     */
    private long timeout = ProperitesContainer.client().getLongProperty("wait.timeout", 51L);
    /**
     * Read from read.timeout, or else 50; kept boxed, so it may be set to null.
     */
    private Long readTimeout = ProperitesContainer.client().getLongProperty("read.timeout", 50L);
    private boolean autoRedo = false;
    private String user;
    private String password;
    private boolean isRouted = false;  // 是否需要按公司路由到不同的zookeeper
    private String routeBy = "companyId"; // 按公司路由时的标识字段（如companyId, zId, orgId等）
    /**
     * Null until set; no default set of methods is built here.
     */
    private Set<String> noRetryMethods;// 不需要重试的请求方法

    private boolean clientThrottle = ProperitesContainer.client().getBoolean("client.throttle", true); // 客户端异常是否触发限流
    private boolean useBroadCast = false; // 是否启用心跳机制

    private boolean isRoutedToBaseService = false; // 是否将异常信息返回到base服务（默认上报到数据中心服务）
    /**
     * Hides the BaseProfile field of the same name. The overriding getter and setter use only this
     * one, so the inherited field stays null and BaseProfile.toString prints null for it.
     */
    private String zkConnectStr = null;//根据各端配置的zkConnectStr 覆盖 soa-client.properties的 zkConnectStr

    private String groupName;//服务分组

    /**
     * Duplicates collapse, since this is a HashSet.
     */
    private Set<Object> enumInstances = new HashSet<Object>();// Json反序列化时需要用到的部分枚举实例

    private RequestMethod method = RequestMethod.POST;//restful方法

    private String contextPath;//restful context 路径

    private boolean appendContextPath = true;//默认添加（restful框架特殊用法）

    private ServerVersionLocatorPolicy serverVersionLocatorPolicy;//服务端版本定位规则



    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getClientAppName() {
        return clientAppName;
    }

    public void setClientAppName(String clientAppName) {
        this.clientAppName = clientAppName;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public Long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isAutoRedo() {
        return autoRedo;
    }

    public void setAutoRedo(boolean autoRedo) {
        this.autoRedo = autoRedo;
    }

    public Set<String> getNoRetryMethods() {
        return noRetryMethods;
    }

    public void setNoRetryMethods(Set<String> noRetryMethods) {
        this.noRetryMethods = noRetryMethods;
    }

    public boolean isClientThrottle() {
        return clientThrottle;
    }

    public void setClientThrottle(boolean clientThrottle) {
        this.clientThrottle = clientThrottle;
    }

    public boolean isUseBroadCast() {
        return useBroadCast;
    }

    public void setUseBroadCast(boolean useBroadCast) {
        this.useBroadCast = useBroadCast;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRouted() {
        return isRouted;
    }

    public void setIsRouted(boolean isRouted) {
        this.isRouted = isRouted;
    }

    public String getRouteBy() {
        return routeBy;
    }

    public void setRouteBy(String routeBy) {
        this.routeBy = routeBy;
    }

    public boolean isRoutedToBaseService() {
        return isRoutedToBaseService;
    }

    public void setRoutedToBaseService(boolean isRoutedToBaseService) {
        this.isRoutedToBaseService = isRoutedToBaseService;
    }

    @Override
    public String getZkConnectStr() {
        return zkConnectStr;
    }

    @Override
    public void setZkConnectStr(String zkConnectStr) {
        this.zkConnectStr = zkConnectStr;
    }

    public ServerVersionLocatorPolicy getServerVersionLocatorPolicy() {
        return serverVersionLocatorPolicy;
    }

    public void setServerVersionLocatorPolicy(ServerVersionLocatorPolicy serverVersionLocatorPolicy) {
        this.serverVersionLocatorPolicy = serverVersionLocatorPolicy;
    }

    /**
     * A null array throws NullPointerException; instances already present are not added twice.
     */
    public void addEnumInstances(Object[] instances) {
        enumInstances.addAll(Arrays.asList(instances));
    }

    /**
     * Returns the live set, so changes made by callers change this config.
     */
    public Set<Object> getEnumInstances() {
        return enumInstances;
    }

    /**
     * Compares only domain, app name, app code, service name, service version, target and group.
     * Passing a non-RequestConfig object throws ClassCastException, and null fields on this side
     * throw NullPointerException.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;
        RequestConfig requestConfig = (RequestConfig) object;
        if (!domainName.equals(requestConfig.getDomainName())) {
            return false;
        }
        if (!serviceAppName.equals(requestConfig.getServiceAppName())) {
            return false;
        }
        if (!serviceAppCode.equals(requestConfig.getServiceAppCode())) {
            return false;
        }
        if (!serviceName.equals(requestConfig.getServiceName())) {
            return false;
        }
        // The version is compared with Objects.equals, so two null versions match.
        if (!Objects.equals(serviceVersion, requestConfig.getServiceVersion())) {
            return false;
        }
        if (!StringUtils.nullStringEqual(target, requestConfig.getTarget())) {
            return false;
        }
        if (!StringUtils.nullStringEqual(groupName, requestConfig.getGroupName())) {
            return false;
        }
        return true;

    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Appends the /dubbo suffix only when asked and not already present: g1 becomes g1/dubbo, and
     * g1/dubbo stays as is. With the flag set, a null name throws NullPointerException; with it
     * clear, the name is stored unchanged.
     */
    public void setGroupName(String groupName, boolean optimizeDubboGroup) {
        if ((optimizeDubboGroup) && (!groupName.endsWith("/dubbo"))) {
            groupName = groupName + "/" + "dubbo";
        }
        this.groupName = groupName;
    }

    /**
     * Includes the serviceVersion as equals does, so equal configs have equal hashes.
     */
    private String getServiceKey() {

        // Parts are joined with no separator, and a null version is appended as the text null.
        // Blank target and group are skipped, so different field splits can yield the same key and
        // hash; this only causes a collision, since equals still tells them apart.
        StringBuilder configKey = new StringBuilder(getDomainName());
        configKey.append(getServiceAppName());
        configKey.append(getServiceAppCode());
        configKey.append(getServiceName());
        configKey.append(getServiceVersion());
        if (StringUtils.isNotBlank(getTarget())) {
            configKey.append(getTarget());
        }
        if (StringUtils.isNotBlank(getGroupName())) {
            configKey.append(getGroupName());
        }

        return configKey.toString();

    }

    @Override
    public int hashCode() {
        // The key is never null, as StringBuilder.toString never returns null, so the result is
        // always 31 + key.hashCode(), with int overflow wrapping.
        String serverKey = getServiceKey();
        final int prime = 31;
        int result = 1;
        result = prime * result + ((serverKey == null) ? 0 : serverKey.hashCode());
        return result;
    }

    public static void main(String[] args) {
        // Set before construction, because field initializers read client properties when each
        // instance is built.
        System.setProperty("global.config.path", "C:\\data\\env");
        RequestConfig requestConfig = new RequestConfig();
        RequestConfig requestConfig2 = new RequestConfig();
        // Prints equals and hash equality for two default configs, then again after the second
        // gets an empty target, then after it gets target a.
        System.out.println(requestConfig.equals(requestConfig2));
        System.out.println(requestConfig.hashCode() == requestConfig2.hashCode());
        requestConfig2.setTarget("");
        System.out.println(requestConfig.equals(requestConfig2));
        System.out.println(requestConfig.hashCode() == requestConfig2.hashCode());
        requestConfig2.setTarget("a");
        System.out.println(requestConfig.equals(requestConfig2));
        System.out.println(requestConfig.hashCode() == requestConfig2.hashCode());
    }

    public RequestMethod getMethod() {
        return method;
    }

    public void setMethod(final RequestMethod method) {
        this.method = method;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(final String contextPath) {
        this.contextPath = contextPath;
    }

    public boolean isAppendContextPath() {
        return appendContextPath;
    }

    public void setAppendContextPath(final boolean appendContextPath) {
        this.appendContextPath = appendContextPath;
    }
}
