/*
 * Holds the serializable naming fields shared by service profiles, each with a default: root path,
 * domain, app name and code, service name, version, protocol type and connection string. Setters
 * for the domain, the app name and a non-empty service name pass the value through
 * SoaUtil.filterString before storing it. The other setters store the value as given.
 */
package com.calvatro.soa.common.dto;

import com.calvatro.soa.common.util.SoaUtil;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/*
 *profile base class,  so  clients can use this profiler
 */
@SuppressWarnings("SpellCheckingInspection")
public class BaseProfile implements Serializable {

    /**
     * Changing this value stops earlier serialized instances from deserializing into this class.
     */
    private static final long serialVersionUID = 1L;

    /*******************************
     * 参数名称唯一化节点
     **********************/
    protected String rootPath = "/SOA";
    protected String domainName = "UnknowDomain";

    /**
     * Has no setter here; only subclasses can assign it, and clearParentPath resets it to null.
     */
    protected String parentPath;

    protected String serviceAppName = "defaultAppName";

    protected String serviceAppCode = "defaultAppCode";
    protected String serviceName = "defaultServiceName";
    protected String annotationServiceName;
    protected String serviceVersion;
    protected String protocolType;
    protected String zkConnectStr = null;

    public String getRootPath() {
        return rootPath;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {

        this.domainName = SoaUtil.filterString(domainName);
    }

    /**
     * The root path is stored unfiltered, unlike the domain.
     */
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getServiceAppName() {
        return serviceAppName;
    }

    public void setServiceAppName(String serviceAppName) {
        this.serviceAppName = SoaUtil.filterString(serviceAppName);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        // Null or empty names skip the filter and are stored as is, replacing the default name.
        if (StringUtils.isNotEmpty(serviceName)) {
            this.serviceName = SoaUtil.filterString(serviceName);
        } else {
            this.serviceName = serviceName;
        }
    }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public String getZkConnectStr() {
        return zkConnectStr;
    }

    public void setZkConnectStr(String zkConnectStr) {
        this.zkConnectStr = zkConnectStr;
    }

    public String getAnnotationServiceName() {
        return annotationServiceName;
    }

    public void setAnnotationServiceName(String annotationServiceName) {
        this.annotationServiceName = annotationServiceName;
    }

    public String getServiceAppCode() {
        return serviceAppCode;
    }

    /**
     * Unlike the app name, the app code is stored unfiltered.
     */
    public void setServiceAppCode(String serviceAppCode) {
        this.serviceAppCode = serviceAppCode;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void clearParentPath() {
        this.parentPath = null;
    }

    /**
     * Reads the fields directly, so when a subclass hides one of them, as RequestConfig does with
     * zkConnectStr, this method shows this class's copy.
     */
    @Override
    public String toString() {
        return "BaseProfile{" +
                "rootPath='" + rootPath + '\'' +
                ", domainName='" + domainName + '\'' +
                ", parentPath='" + parentPath + '\'' +
                ", serviceAppName='" + serviceAppName + '\'' +
                ", serviceAppCode='" + serviceAppCode + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", annotationServiceName='" + annotationServiceName + '\'' +
                ", serviceVersion='" + serviceVersion + '\'' +
                ", protocolType='" + protocolType + '\'' +
                ", zkConnectStr='" + zkConnectStr + '\'' +
                '}';
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public void setServiceVersion(final String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }
}
