/*
 * Uses the configured version while it has provider nodes, and otherwise falls back to the highest
 * version that does. A listener on the configured version's path triggers a new lookup when its
 * providers vanish, or when they return while another version is in use. The service-path listener
 * is kept only while on a fallback version, so new versions are ignored while the configured one
 * serves.
 */
package com.calvatro.soa.client.locator.version;

import com.calvatro.soa.client.locator.ZkServiceLocator;
import com.calvatro.soa.common.constants.ServerVersionLocatorPolicy;
import com.calvatro.soa.common.dto.ClientProfile;
import com.calvatro.soa.common.util.ServiceRegisterPathDelegate;
import com.calvatro.zk.client.IZkChildListener;
import com.calvatro.zk.client.ZkClient;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指定版本优先,如指定版本无服务,则取最大版本
 */
public class SpecificVersionPreferenceLocator extends HighVersionLocator {
    private static final Logger logger = LoggerFactory.getLogger(SpecificVersionPreferenceLocator.class);

    public SpecificVersionPreferenceLocator(ZkServiceLocator zkServiceLocator, ClientProfile clientProfile,
                                            ZkClient _zkClient, ServerVersionLocatorPolicy policy) {
        super(zkServiceLocator,clientProfile,_zkClient,policy);

    }

    /**
     * Children present while already on the configured version cause no action; only losing
     * providers, or getting them back while on a fallback version, triggers a lookup and reload.
     */
    private IZkChildListener originalVersionChildListener = new IZkChildListener() {
        @Override
        public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {

            if(CollectionUtils.isEmpty(currentChilds)){
                //若默认服务端版本下无服务，则需要切换版本并感知服务端列表变化;
                logger.info("soa版本路由策略{}监听{} 默认服务端版本号{} 下无服务，即将按照最大版本优先重新寻找服务", policy, parentPath,originalVersion);
                doLookupServerVersion();
                doWhenVersionChange();
            }else if(!originalVersion.equals(currentServiceVersion)){
                //若默认服务端版本恢复服务，则需要切换版本并感知服务端列表变化
                logger.info("soa版本路由策略{} 监听 {} 默认服务端版本号{} 下出现服务，即将切换到该version,当前version为{}", policy, parentPath,originalVersion,currentServiceVersion);
                doLookupServerVersion();
                doWhenVersionChange();
            }
        }
    };

    /**
     * 1.优先使用指定版本
     * 2.若指定版本无服务，锁定最大版本
     * 3.监听服务路径及指定版本的服务端节点，若指定服务消失，则切换到最大版本；若指定版本恢复服务，则切换到指定版本
     */
    synchronized protected  void doLookupServerVersion() {
        try {
            String servicePath = ServiceRegisterPathDelegate.createServicePath(clientProfile);
            // The configured version's path is watched on every lookup, whichever version ends up
            // chosen, so its recovery is noticed.
            _zkClient.subscribeChildChanges(ServiceRegisterPathDelegate.contactPath(servicePath,originalVersion),
                    originalVersionChildListener);

            for(String version:lastScanServiceVersions){
                _zkClient.unsubscribeChildChanges(ServiceRegisterPathDelegate.contactPath(servicePath,version),
                        maxServiceVersionChildListener);
            }
            // Clearing the list means destroy and the next lookup skip these paths when the
            // configured version is chosen below, since no scan then refills it.
            lastScanServiceVersions.clear();
            clearCurrentServiceVersion();
            // E.g. a configured "1.0" with host children gives "1.0" and no scan; if "1.0" has
            // none and only "1.10" has hosts among "2.0", "1.10" and "1.0", the result is "1.10".
            List<String> children = _zkClient.getChildren(ServiceRegisterPathDelegate.contactPath(servicePath,originalVersion));
            if(CollectionUtils.isNotEmpty(children)){
                //version有节点，肯定是有服务的。
                currentServiceVersion=originalVersion;
                logger.info("{} found specificVersion {}",policy,currentServiceVersion);
            }else{
                //version无节点，则优选最大版本。
                super.lookupHighestServerVersion(clientProfile);
            }

            // Runs after the choice because whether the service path is watched depends on whether
            // the configured version was picked.
            listenServicePath(servicePath);
        } catch (Exception e) {
            logger.error("{} doLookupServerVersion error", policy,e);
        }
    }

    @Override
    public void destroy() {
        // The superclass releases the max-version and service-path listeners, and the configured
        // version's listener is released here, with failures logged.
        super.destroy();
        try {
            String servicePath = ServiceRegisterPathDelegate.createServicePath(clientProfile);
            _zkClient.unsubscribeChildChanges(ServiceRegisterPathDelegate.contactPath(servicePath,originalVersion),
                    originalVersionChildListener);
        } catch (Exception e) {
            logger.error("destroy highVersionLocator error",e);
        }
    }

    private void listenServicePath(String servicePath){
        try {
            if(!_zkClient.exists(servicePath)){
                _zkClient.createPersistent(servicePath, true);
            }
            // Removed first so that a lookup that returns to the configured version also drops the
            // listener added on an earlier fallback.
            _zkClient.unsubscribeChildChanges(servicePath,
                    servicePathChildListener);
            // A null current version, when no version has providers, also counts as a fallback, so
            // a version appearing later triggers a lookup.
            if(!originalVersion.equals(currentServiceVersion)){
                //只有在最大版本的时候，才需要感知服务端路径，正常时无服务则不需要管。
                _zkClient.subscribeChildChanges(servicePath,
                        servicePathChildListener);
            }
        } catch (Exception e) {
            logger.error(" listenServicePath error",e);
        }
    }
}
