/*
 * Builds the metadata that describes this service for discovery by writing cloud routing settings,
 * the gray registration group, the context path and management endpoint details into the map
 * obtained from the discovery properties, then returning that map. Environment settings win over
 * property values, and each setting is looked up first in kebab-case, then in camelCase.
 */
package com.calvatro.soa.discovery;

import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.common.util.GrayUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

public class ServiceDiscoveryUtils {

    /**
     * 在metadata 里新增以下属性
     * @param environment
     * @param properties
     * @return
     */
    public static Map<String,String> getMetadata(Environment environment, DiscoveryClientProperties properties) {

        // Entries are put straight into this map, so it must be non-null and mutable.
        Map<String,String> metadata = properties.getMetadata();

        metadata.put("cloudContextPath",properties.getCloudContextPath());
        metadata.put("cloudMappingInfoPath",properties.getCloudMappingInfoPath());
        metadata.put("cloudUrlStyle",properties.getCloudUrlStyle());
        // 注册分组
        metadata.put("grayGroup",GrayUtil.getRegisterGrayGroup());

        // Falls back from the kebab-case key to the camelCase key to the properties value. For
        // example, with a blank "server.servlet.context-path" and "/api" under "contextPath", the
        // result is "/api".
        String contextPath = environment.getProperty("server.servlet.context-path");
        if(StringUtils.isBlank(contextPath)){
            contextPath = environment.getProperty("server.servlet.contextPath");
            if(StringUtils.isBlank(contextPath)){
                contextPath = properties.getContextPath();
            }
        }

        // Written even when every source is blank, unlike the management entries below.
        metadata.put("contextPath",contextPath);

        String managementPort = environment.getProperty("management.server.port");
        // Added only when set, so an absent port leaves any existing entry in the map unchanged.
        if(StringUtils.isNotBlank(managementPort)){
            metadata.put("management.port",managementPort);
        }

        // Either spelling ends up stored under the same kebab-case metadata key.
        String basePath = environment.getProperty("management.endpoints.web.base-path");
        if(StringUtils.isBlank(basePath)){
            basePath = environment.getProperty("management.endpoints.web.basePath");
            if(StringUtils.isNotBlank(basePath)){
                metadata.put("management.endpoints.web.base-path",basePath);
            }
        }else{
            metadata.put("management.endpoints.web.base-path",basePath);
        }

        return metadata;
    }
}
