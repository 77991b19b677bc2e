/*
 * Exports service implementations through Dubbo from one shared instance. The constructor builds
 * an application config from the profile's app name, a protocol config from the port settings and
 * a one-entry registry list from properties, storing each through inherited setters.
 * registerService then assembles a ServiceConfig on each call, taking optional overrides from the
 * confs map, falling back to the stored configs, and exports it. The before and after hooks do
 * nothing.
 */
package com.calvatro.soa.extend.dubbo.service.register;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.MethodConfig;
import com.alibaba.dubbo.config.ModuleConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ProviderConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.dto.ServiceProfile;
import com.calvatro.soa.extend.dubbo.service.AbstractExtendRegisterCenter;
import com.calvatro.soa.extend.dubbo.service.ExtendRegisterCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Soa2DubboServiceRegister extends AbstractExtendRegisterCenter{

    private static ExtendRegisterCenter instances = null;

    private Soa2DubboServiceRegister(ServiceProfile profile){

        createApplicationConfig(profile.getServiceAppName());
        createProtocolConfig();
        createRegistryConfigs();
    }

    /**
     * Only the first call's profile is used. If the first call passes app name A and a later one
     * passes B, the application config still says A.
     */
    public synchronized static ExtendRegisterCenter getInstances(ServiceProfile profile){
        if(instances == null){
            instances = new Soa2DubboServiceRegister(profile);
        }
        return instances;
    }


    @Override
    public void beforeRegister(ServiceProfile profile) {

    }

    @Override
    public void afterRegister(ServiceProfile profile) {

    }

    @Override
    public void registerService(Object interfaceRef, String serviceInterface, ServiceProfile profile,  Map<String,Object> confs) {

        ServiceConfig dubboServiceConfig;

        // A caller-supplied ServiceConfig is reused and changed in place by the settings below.
        if(confs!=null && confs.get("serviceConfig")!=null){
            dubboServiceConfig = (ServiceConfig) confs.get("serviceConfig");
        }else{
            dubboServiceConfig = new ServiceConfig();
        }

        // Provider, module and method configs have no defaults and are set only when supplied.
        if(confs!=null && confs.get("providerConfig")!=null){
            dubboServiceConfig.setProvider((ProviderConfig) confs.get("providerConfig"));
        }

        if(confs!=null && confs.get("protocolConfig")!=null){
            // The value under this key must be a List of ProtocolConfig; a single ProtocolConfig
            // fails the cast to List.
            dubboServiceConfig.setProtocols((List<ProtocolConfig>) confs.get("protocolConfig"));
        }else{
            dubboServiceConfig.setProtocol(getProtocolConfig());
        }

        if(confs!=null && confs.get("applicationConfig")!=null){
            dubboServiceConfig.setApplication((ApplicationConfig) confs.get("applicationConfig"));
        }else{
            dubboServiceConfig.setApplication(getApplicationConfig());
        }

        if(confs!=null && confs.get("moduleConfig")!=null){
            dubboServiceConfig.setModule((ModuleConfig) confs.get("moduleConfig"));
        }

        if(confs!=null && confs.get("methodConfigs")!=null){
            dubboServiceConfig.setMethods((List<MethodConfig>) confs.get("methodConfigs"));
        }


        // These four settings always overwrite whatever a supplied ServiceConfig held. Registries
        // always come from properties, never from confs.
        dubboServiceConfig.setRef(interfaceRef);
        dubboServiceConfig.setInterface(serviceInterface);
        dubboServiceConfig.setRegistries(getRegistryConfigList());
        dubboServiceConfig.setVersion(profile.getServiceVersion());
        // Export runs last, after every setting is in place.
        dubboServiceConfig.export();
    }


    private void createApplicationConfig(String applicationName){

        setApplicationConfig(new ApplicationConfig(applicationName));
    }


    /**
     * 创建注册列表，对接 dubbo 注册中心
     */
    private void createRegistryConfigs(){

        List<RegistryConfig> registryConfigList = new ArrayList<>();
        RegistryConfig registryConfig = new RegistryConfig();
        // Unlike the protocol settings, the three registry settings are read without defaults.
        String address = ProperitesContainer.provider().getProperty("dubbo.registry.address");
        String protocol = ProperitesContainer.provider().getProperty("dubbo.registry.protocol");
        String client = ProperitesContainer.provider().getProperty("dubbo.registry.client");
        registryConfig.setAddress(address);
        registryConfig.setProtocol(protocol);
        registryConfig.setClient(client);
        // The list always holds exactly one registry.
        registryConfigList.add(registryConfig);
        setRegistryConfigList(registryConfigList);
    }

    /**
    * 创建服务协议配置：协议名，端口
    */
    private void createProtocolConfig(){

        String protocolName = ProperitesContainer.provider().getProperty("dubbo.protocol.name","dubbo");
        // A JVM system property takes precedence; an empty value or the literal "null" falls back
        // to the properties file, then to 20881. For example, -Ddubbo.protocol.port=20990 gives
        // 20990, while no property and no file key gives 20881.
        String protocolPort = System.getProperty("dubbo.protocol.port");
        if(protocolPort == null || protocolPort.length() <= 0 || "null".equals(protocolPort)){
            protocolPort = ProperitesContainer.provider().getProperty("dubbo.protocol.port","20881");
        }
        logger.info("found dubbo port is : {}",protocolPort);
        ProtocolConfig protocolConfig = new ProtocolConfig();
        protocolConfig.setName(protocolName);
        // A non-numeric port throws NumberFormatException here. That aborts the constructor, so
        // getInstances throws and instances stays null.
        protocolConfig.setPort(Integer.parseInt(protocolPort));
        setProtocolConfig(protocolConfig);
    }
}
