/*
 * Static helpers that adjust Dubbo application, reference, consumer and registry configs for this
 * client's runtime. Each modify method returns null for null input and otherwise changes the given
 * object and returns that same object. Outside ali-tomcat, application configs get router=gray and
 * reference and consumer configs get the ody-javassist proxy. The three-argument registry helper
 * fills in a full zookeeper registry (address, client, check, group), while the one-argument one
 * only trims the path from an existing address.
 */
package com.calvatro.soa.client.util;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.calvatro.architecture.caddy.common.utils.ProjectUtil;
import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.util.GrayUtil;
import com.calvatro.soa.common.util.SoaEnv;
import com.calvatro.soa.common.util.ZkUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DubboConfigUtil {


    /**
     * Passing this as groupName to modifyRegistryConfig sets an empty group instead of deriving
     * one.
     */
    public static final String NO_GROUP = "NO_GROUP";

    public static ApplicationConfig createApplicationConfig(String applicationName) {
        ApplicationConfig applicationConfig=new ApplicationConfig();
        // A blank name falls back to the project name.
        applicationName=StringUtils.isNotBlank(applicationName)?applicationName:ProjectUtil.getProjectName();
        applicationConfig.setName(applicationName);

        return modifyApplicationConfig(applicationConfig);
    }

    public static ApplicationConfig modifyApplicationConfig(ApplicationConfig applicationConfig) {
        // The gray group is not added by this overload.
        return modifyApplicationConfig(applicationConfig,false);
    }

    public static ApplicationConfig modifyApplicationConfig(ApplicationConfig applicationConfig,boolean addGrayGroupForSpringBoot) {
        if(applicationConfig==null)return applicationConfig;
        if(!SoaEnv.isInAliTomcat()) {
            //非ali-tomcat容器时使用自定义的gray路由
            Map<String, String> params = applicationConfig.getParameters();
            // Existing parameters are reused so their other entries are kept; a new map is created
            // only when none exist.
            if (params == null) {
                params = new HashMap<>(4);
            }
            params.put("router", "gray");
            applicationConfig.setParameters(params);
            if(addGrayGroupForSpringBoot){
                String grayGroup = GrayUtil.getRegisterGrayGroup();
                if(StringUtils.isNotBlank(grayGroup)) {
                    // odyGrayGroup is added only when the flag is true and GrayUtil returns a
                    // non-blank group.
                    params.put("odyGrayGroup", grayGroup);
                }
            }
        }
        return applicationConfig;
    }

    public static ReferenceConfig modifyReferenceConfig(ReferenceConfig referenceConfig, String serviceVersion, Integer timeout, boolean generic) {
        if(referenceConfig==null)return referenceConfig;
        //加上check=false，不阻塞启动
        referenceConfig.setCheck(false);
        if(!SoaEnv.isInAliTomcat()) {
            //非ali-tomcat容器时使用ody的javassist代理
            referenceConfig.setProxy("ody-javassist");
        }
        referenceConfig.setGeneric(generic);
        // A blank version or a null timeout leaves the config's current value as it is.
        if (StringUtils.isNotBlank(serviceVersion)) {
            referenceConfig.setVersion(serviceVersion);
        }
        if(timeout!=null){
            referenceConfig.setTimeout(timeout);
        }
        return referenceConfig;
    }

    public static ConsumerConfig modifyConsumerConfig(ConsumerConfig consumerConfig){
        if(consumerConfig==null)return consumerConfig;
        if(!SoaEnv.isInAliTomcat()) {
            //非ali-tomcat容器时使用ody的javassist代理
            consumerConfig.setProxy("ody-javassist");
        }
        return consumerConfig;
    }

    public static RegistryConfig modifyRegistryConfig(RegistryConfig registryConfig, String zkConnectStr,String groupName) {
        if(registryConfig==null)return registryConfig;
        if(StringUtils.isNotBlank(zkConnectStr)) {
            registryConfig.setAddress(zkConnectStr);
        }else{
            // A blank connect string falls back to the root ZooKeeper connect string.
            registryConfig.setAddress(ZkUtil.getRootZkConnectStr());
        }
        registryConfig.setProtocol("zookeeper");
        //客户端使用zkClient而不是curator
        registryConfig.setClient("zkclient");
        registryConfig.setCheck(false);
        //NO_GROUP表示不设置group；未指定group时按namespace拼接dubbo作为group
        if ("NO_GROUP".equals(groupName)) {
            registryConfig.setGroup("");
        } else if(StringUtils.isNotBlank(groupName)) {
            registryConfig.setGroup(groupName);
        } else {
            String zkNameSpace = ProperitesContainer.client().getProperty("namespace");
            if(StringUtils.isNotBlank(zkNameSpace)){
                registryConfig.setGroup(zkNameSpace + "/" + "dubbo");
            }else {
                registryConfig.setGroup("dubbo");
            }


        }
        return registryConfig;
    }

    /**
     * 修正RegistryConfig中的注册地址
     */
    public static RegistryConfig modifyRegistryConfig(RegistryConfig registryConfig) {
        if(registryConfig == null){
            return null;
        }
        String dubboProtocol = registryConfig.getProtocol();
        String originalAddress = registryConfig.getAddress();
        String newAddress =  modifyRegistryZkAddress(dubboProtocol,originalAddress);
        registryConfig.setAddress(newAddress);
        return registryConfig;
    }

    /**
     * 修正zookeeper地址信息：保留协议前缀，去掉主机部分之后的路径
     */
    public static String modifyRegistryZkAddress(String dubboProtocol,String originalAddress) {
        String newAddress = originalAddress;
        // originalAddress must not be null. Addresses that neither mention zookeeper nor use the
        // zookeeper protocol are returned unchanged.
        if(originalAddress.contains("zookeeper") || "zookeeper".equals(dubboProtocol)){
            String protocolFromAddress = "";
            int protocolIndex = originalAddress.indexOf("://");
            String rawAddress = originalAddress;
            if(protocolIndex > -1){
                protocolFromAddress = originalAddress.substring(0,protocolIndex+3);
                rawAddress = originalAddress.substring(protocolIndex+3,originalAddress.length());
            }
            if(rawAddress.contains("/")){
                // Cuts at the first slash, so "zk1:2181/root" becomes "zk1:2181".
                rawAddress = rawAddress.substring(0,rawAddress.indexOf("/"));
            }
            newAddress = protocolFromAddress + rawAddress;
        }
        return newAddress;
    }
}
