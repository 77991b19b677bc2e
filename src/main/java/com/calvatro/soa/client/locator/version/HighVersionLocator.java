/*
 * Finds the highest registered version that has provider nodes and keeps that choice current
 * through two child listeners. One listener on the service path sees versions being added or
 * removed. The other, on each version at or above the chosen one, sees providers appearing or
 * vanishing. Either listener reruns the subclass lookup and then triggers the reload in
 * doWhenVersionChange. lastScanServiceVersions remembers which version paths were scanned, so a
 * new lookup or destroy can unsubscribe them.
 */
package com.calvatro.soa.client.locator.version;

import com.calvatro.soa.client.locator.ZkServiceLocator;
import com.calvatro.soa.common.constants.ServerVersionLocatorPolicy;
import com.calvatro.soa.common.dto.ClientProfile;
import com.calvatro.soa.common.exception.InvalidParamException;
import com.calvatro.soa.common.util.ServiceRegisterPathDelegate;
import com.calvatro.zk.client.IZkChildListener;
import com.calvatro.zk.client.ZkClient;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the highest version string that has registered children, compared part by part at the
 * dots, numerically where both parts are numbers, so "1.10" sorts above "1.9".
 */
public abstract class HighVersionLocator extends AbstractVersionLocator{
    private static final Logger logger = LoggerFactory.getLogger(HighVersionLocator.class);
    /**
     * Holds the version list from the last scan, which lookupHighestServerVersion sorts in place
     * from highest to lowest.
     */
    protected List<String> lastScanServiceVersions=new ArrayList<>();
    protected IZkChildListener maxServiceVersionChildListener = new IZkChildListener() {
        @Override
        public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
            String changingServiceVersion = getChangingVersion(parentPath);
            if(changingServiceVersion.equals(currentServiceVersion)){
                // The chosen version lost all its providers, so a lookup must pick another one.
                if(CollectionUtils.isEmpty(currentChilds)){
                    logger.warn("{} soa客户端动态寻找最大服务端maxService版本 {} 下无版本，即将重新寻找最大版本",policy,parentPath);
                    doLookupServerVersion();
                    doWhenVersionChange();
                }
            }else if((StringUtils.isBlank(currentServiceVersion))||(compareVersion(changingServiceVersion,currentServiceVersion)>0)){
                if(CollectionUtils.isNotEmpty(currentChilds)){
                    logger.warn("{} soa客户端动态寻找最大服务端maxService版本 {} 下出现版本，即将重新寻找最大版本",policy,parentPath);
                    doLookupServerVersion();
                    doWhenVersionChange();
                }
            }
        }
    };

    protected IZkChildListener servicePathChildListener = new IZkChildListener() {
        @Override
        public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
            // Any change in the set of versions under the service path triggers a full rescan.
            doLookupServerVersion();
            doWhenVersionChange();
        }
    };


    public HighVersionLocator(ZkServiceLocator zkServiceLocator, ClientProfile clientProfile, ZkClient _zkClient, ServerVersionLocatorPolicy policy) {
        super(zkServiceLocator, clientProfile, _zkClient, policy);
    }

    /**
     * 寻找最大版本,并注册监听器
     * @param clientProfile
     */
    protected void lookupHighestServerVersion(ClientProfile clientProfile) throws InvalidParamException {
        String servicePath = ServiceRegisterPathDelegate.createServicePath(clientProfile);
        List<String> versions = _zkClient.getChildren(servicePath);
        lastScanServiceVersions = versions;
        // With no versions, currentServiceVersion keeps its value and no listener is added.
        if(CollectionUtils.isEmpty(versions)){
            return ;
        }
        Collections.sort(versions, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Arguments are swapped so the list sorts highest first.
                return compareVersion(o2,o1);
            }
        });
        // Walks down from the highest version and keeps the first that has host children; if none
        // has, currentServiceVersion keeps its prior value. E.g. ["2.0","1.10","1.9"] with "2.0"
        // empty and "1.10" populated gives "1.10".
        for (String serverVersion:versions){
            List<String> ipHosts = _zkClient.getChildren(ServiceRegisterPathDelegate.contactPath(servicePath, serverVersion));
            if(CollectionUtils.isNotEmpty(ipHosts)){
                currentServiceVersion = serverVersion;
                break;
            }
        }
        logger.info("soa版本路由策略 {},lookupHighestServerVersion found currentServiceVersion:{}",policy,currentServiceVersion);

        for(String version:versions){
            // Subscribes the chosen version and every higher one, e.g. "2.0" and "1.10" above, so
            // providers appearing under "2.0" cause a switch up; when nothing was chosen, every
            // version is watched.
            if((StringUtils.isBlank(currentServiceVersion))||(compareVersion(version,currentServiceVersion)>=0)){
                //如果有比当前版本更高版本，则需要监听
                _zkClient.subscribeChildChanges(ServiceRegisterPathDelegate.contactPath(servicePath,version),
                        maxServiceVersionChildListener);
            }
        }

    }

    /**
     * Compares two versions part by part at the dots: numerically where both parts are numbers,
     * otherwise as text; a missing part counts as "0". Versions that compare equal so, such as
     * "1" and "1.0", fall back to the text order.
     */
    protected static int compareVersion(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            String p1 = i < parts1.length ? parts1[i] : "0";
            String p2 = i < parts2.length ? parts2[i] : "0";
            // BigInteger keeps long digit runs from overflowing; a non-numeric part compares as
            // text, so "1.a" ranks above "1.10" because 'a' sorts after '1'.
            int c = p1.matches("\\d+") && p2.matches("\\d+") ? new BigInteger(p1).compareTo(new BigInteger(p2)) : p1.compareTo(p2);
            if (c != 0) {
                return c;
            }
        }
        // Only identical strings reach zero here, so sorting gives a fixed order even for "1" and
        // "1.0".
        return v1.compareTo(v2);
    }

    @Override
    public void destroy() {
        try {
            String servicePath = ServiceRegisterPathDelegate.createServicePath(clientProfile);
            for (String serviceVersion:lastScanServiceVersions) {
                _zkClient.unsubscribeChildChanges(ServiceRegisterPathDelegate.contactPath(servicePath, serviceVersion),
                        maxServiceVersionChildListener);
            }
            _zkClient.unsubscribeChildChanges(servicePath,
                    servicePathChildListener);
        } catch (Exception e) {
            logger.error("destroy highVersionLocator error",e);
        }
    }
}
