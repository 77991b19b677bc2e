/*
 * Binds the discovery settings under the "spring.cloud.soa.discovery" prefix and, during
 * construction, works out which host address this instance registers with. The constructor reads
 * the preferred IP and the VLAN list from JVM system properties or the shared property container.
 * initHost then picks the host in this order: the preferred IP, then a configured local IP, then a
 * LAN address filtered by VLAN, and finally the local host IP helper if the LAN lookup throws. The
 * port is not a bound property but a static counter shared by every instance.
 */
package com.calvatro.soa.cloud.discovery.properties;

import com.calvatro.architecture.caddy.common.utils.SystemUtil;
import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring.cloud.soa.discovery")
public class DiscoveryClientProperties {

    private static final Logger log = LoggerFactory.getLogger(DiscoveryClientProperties.class);

    public static final String DEFAULT_URI_SPEC = "{scheme}://{address}:{port}";

    /**
     * Whether to enable discovery
     */
    private boolean enabled = true;

    /**
     * Instance ID, can be set to a custom value
     */
    private String instanceId;

    /**
     * Root path for service registration
     */
    private String root = "/cloud";

    /**
     * Registry connection string, such as 127.0.0.1:2181
     */
    private String connectStr;

    /**
     * Specifies the registered host
     */
    private String host;

    /**
     * Static, so every instance shares it; it starts at 0 and the AtomicInteger itself is handed
     * out so callers can set the value later.
     */
    private static AtomicInteger port = new AtomicInteger(0);

    private String uriSpec = DEFAULT_URI_SPEC;

    private Integer instanceSslPort;

    private String cloudContextPath = "/cloud";

    private String contextPath;

    private String cloudMappingInfoPath = "/mappingInfo";

    private String cloudUrlStyle;

    private Map<String, String> metadata = new HashMap<>();

    private boolean register = true;

    private String vlan;

    private String preferIpAdders;

    /**
     * initParams must run before initHost, because initHost reads the preferIpAdders and vlan
     * values that initParams fills in. Setters called after construction do not change the chosen
     * host unless initHost is called again.
     */
    public DiscoveryClientProperties() {
        initParams();
        initHost();
    }

    private void initParams() {
        preferIpAdders = getEnvOrOccProperty("spring.cloud.soa.discovery.preferIpAdders");
        vlan= getEnvOrOccProperty("spring.cloud.soa.discovery.vlan");
    }

    /**
     * A non-blank JVM system property wins; the property container is asked only when the system
     * property is null or blank, and the result may still be null.
     */
    public static String getEnvOrOccProperty(String key){
        String result = null;
        result = System.getProperty(key);
        if(StringUtils.isBlank(result)){
            result = ProperitesContainer.provider().getProperty(key);
        }
        return result;
    }

    /**
     * A non-blank preferred IP overrides any host already set. Note the mix of checks: a
     * whitespace-only host is not empty, so it is not replaced from "soa.server.local.ip", but it
     * is blank, so it falls through to the LAN lookup below.
     */
    public void initHost() {
        if(StringUtils.isNotBlank(preferIpAdders)) {
            host = preferIpAdders;
        }
        if (StringUtils.isEmpty(host)) {
            host = ProperitesContainer.provider().getProperty("soa.server.local.ip");
        }
        if(StringUtils.isNotBlank(host)) {
            return;
        }
        // The VLAN list is read from the container only when neither the system property nor the
        // container key used by initParams gave a value.
        if (StringUtils.isEmpty(vlan)) {
            vlan = ProperitesContainer.provider().getProperty("soa.server.local.vlan");
        }
        // Any exception from the LAN lookup is logged and replaced by the local host IP helper, so
        // a lookup failure does not escape the constructor.
        try {
            host = SystemUtil.getLocalHostLANAddress(getVlanCollection(vlan)).getHostAddress();
        }catch (Exception e){
            log.error(e.getMessage(), e);
            host = com.calvatro.soa.common.util.SystemUtil.getLocalhostIp();
        }
    }

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b"; null or blank input yields
     * an empty list. The list from Arrays.asList has a fixed size.
     */
    private List<String> getVlanCollection(String vlanStr){
        List<String> result = new ArrayList<>();
        if(StringUtils.isNotBlank(vlanStr)) {
            String[] vlans = vlanStr.split(",");
            result = Arrays.asList(vlans);
        }
        return result;
    }

    public static AtomicInteger getPort() {
        return port;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public String getRoot() {
        return this.root;
    }

    public String getConnectStr() {
        return this.connectStr;
    }

    public String getHost() {
        return this.host;
    }

    public String getUriSpec() {
        return this.uriSpec;
    }

    public Integer getInstanceSslPort() {
        return this.instanceSslPort;
    }

    public String getCloudContextPath() {
        return this.cloudContextPath;
    }

    public String getContextPath() {
        return this.contextPath;
    }

    public String getCloudMappingInfoPath() {
        return this.cloudMappingInfoPath;
    }

    public String getCloudUrlStyle() {
        return this.cloudUrlStyle;
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers show up in this object.
     */
    public Map<String, String> getMetadata() {
        return this.metadata;
    }

    public boolean isRegister() {
        return this.register;
    }

    public String getVlan() {
        return vlan;
    }

    public String getPreferIpAdders() {
        return preferIpAdders;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setInstanceId(final String instanceId) {
        this.instanceId = instanceId;
    }

    public void setRoot(final String root) {
        this.root = root;
    }

    public void setConnectStr(final String connectStr) {
        this.connectStr = connectStr;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setUriSpec(final String uriSpec) {
        this.uriSpec = uriSpec;
    }

    public void setInstanceSslPort(final Integer instanceSslPort) {
        this.instanceSslPort = instanceSslPort;
    }

    public void setCloudContextPath(final String cloudContextPath) {
        this.cloudContextPath = cloudContextPath;
    }

    public void setContextPath(final String contextPath) {
        this.contextPath = contextPath;
    }

    public void setCloudMappingInfoPath(final String cloudMappingInfoPath) {
        this.cloudMappingInfoPath = cloudMappingInfoPath;
    }

    public void setCloudUrlStyle(final String cloudUrlStyle) {
        this.cloudUrlStyle = cloudUrlStyle;
    }

    public void setMetadata(final Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setRegister(final boolean register) {
        this.register = register;
    }

    public void setVlan(String vlan) {
        this.vlan = vlan;
    }

    public void setPreferIpAdders(String preferIpAdders) {
        this.preferIpAdders = preferIpAdders;
    }
}
