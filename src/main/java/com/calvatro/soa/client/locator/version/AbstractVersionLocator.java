/*
 * Shared base for server-version locators: it keeps the client's configured version and the
 * version currently chosen, and subclasses set that choice in doLookupServerVersion. When the
 * version changes, it asks the service locator to reload its providers.
 */
package com.calvatro.soa.client.locator.version;

import com.calvatro.soa.client.locator.ZkServiceLocator;
import com.calvatro.soa.common.constants.ServerVersionLocatorPolicy;
import com.calvatro.soa.common.dto.ClientProfile;
import com.calvatro.zk.client.ZkClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVersionLocator  implements ServerVersionLocator {
    private static final Logger logger = LoggerFactory.getLogger(AbstractVersionLocator.class);
    protected final ZkServiceLocator zkServiceLocator;
    protected final ClientProfile clientProfile;
    protected final String originalVersion;
    protected final ZkClient _zkClient;
    protected final ServerVersionLocatorPolicy policy;
    protected String currentServiceVersion;

    public AbstractVersionLocator(ZkServiceLocator zkServiceLocator,ClientProfile clientProfile,ZkClient _zkClient,ServerVersionLocatorPolicy policy){
        this.zkServiceLocator=zkServiceLocator;
        this.clientProfile = clientProfile;
        // originalVersion stays fixed as the configured version, while currentServiceVersion
        // starts equal to it and is replaced by lookups.
        this.originalVersion=clientProfile.getServiceVersion();
        this._zkClient=_zkClient;
        this.currentServiceVersion =clientProfile.getServiceVersion();
        // A null policy falls back to DEFAULT_POLICY, so this field is never null.
        this.policy = policy==null?ServerVersionLocatorPolicy.DEFAULT_POLICY:policy;
    }

    /**
     * 版本变化回调
     */
    @Override
    public void doWhenVersionChange() {
        // The second value is the newly chosen version, which can be null when no version has
        // providers.
        logger.info("soa服务端版本发生变化 {}-->{}",clientProfile.getServiceVersion(),currentServiceVersion);
        zkServiceLocator.reLoadAvailableServices(zkServiceLocator);
    }

    /**
     * 接口预留，主动触发查找服务端版本
     */
    @Override
    public void lookupServerVersion(){
        doLookupServerVersion();
    }

    abstract protected void doLookupServerVersion();

    /**
     * 获得新的服务端版本
     * @return
     */
    @Override
    public String getNewServerVersion() {
        return currentServiceVersion;
    }

    protected String getChangingVersion(String parentPath){
        // Returns the last path segment, e.g. "/svc/1.2" gives "1.2"; a path with no slash is
        // returned whole, since lastIndexOf gives -1.
        return parentPath.substring(parentPath.lastIndexOf("/")+1);
    }

    protected void clearCurrentServiceVersion(){
        // After this, getNewServerVersion returns null until a lookup sets a version.
        currentServiceVersion = null;
    }



}
