/*
 * Template for registering one service through an extension protocol: register() fixes the order
 * before, register, after, then logs success. Subclasses supply the three steps, and the shared
 * application, protocol and registry configs are plain fields set from outside that stay null
 * until their setters run.
 */
package com.calvatro.soa.extend.dubbo.service;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.calvatro.soa.common.dto.ServiceProfile;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扩展协议注册的模板：注册前、注册服务、注册后，并持有各服务共用的应用、协议与注册中心配置
 */
public abstract class AbstractExtendRegisterCenter implements ExtendRegisterCenter {

    /**
     * Created with getClass(), so log lines carry the concrete subclass name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private ApplicationConfig applicationConfig;
    private ProtocolConfig protocolConfig;
    private List<RegistryConfig> registryConfigList;

    /**
     * If any step throws, the later steps and the success log are skipped and the exception
     * reaches the caller; earlier steps are not undone.
     */
    @Override
    public void register(Object interfaceRef, String serviceInterface, ServiceProfile profile, Map<String, Object> confs) {
        beforeRegister(profile);
        registerService(interfaceRef, serviceInterface, profile, confs);
        afterRegister(profile);
        logger.info("extend register service {} version {} success", serviceInterface, profile.getServiceVersion());
    }

    public abstract void beforeRegister(ServiceProfile profile);

    public abstract void registerService(Object interfaceRef, String serviceInterface, ServiceProfile profile, Map<String, Object> confs);

    public abstract void afterRegister(ServiceProfile profile);

    public ApplicationConfig getApplicationConfig() {
        return applicationConfig;
    }

    public void setApplicationConfig(ApplicationConfig applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    public ProtocolConfig getProtocolConfig() {
        return protocolConfig;
    }

    public void setProtocolConfig(ProtocolConfig protocolConfig) {
        this.protocolConfig = protocolConfig;
    }

    public List<RegistryConfig> getRegistryConfigList() {
        return registryConfigList;
    }

    public void setRegistryConfigList(List<RegistryConfig> registryConfigList) {
        this.registryConfigList = registryConfigList;
    }
}
