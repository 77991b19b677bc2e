/*
 * Loads every Microservice implementation once, when the class initializes, through ServiceLoader,
 * and hands out the single one found. More than one always throws; none throws unless
 * soa.server.ignoreNoProviderException is true, in which case callers get null.
 */
package com.calvatro.soa.microservice;

import com.calvatro.soa.common.config.ProperitesContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * 微服务实施提供者类
**/
public class MicroserviceProvider {
    private static Map<String, Microservice> microserviceMap = new HashMap<>();

    static {
        ServiceLoader<Microservice> serviceLoaders = ServiceLoader.load(Microservice.class);
        for (Microservice microservice : serviceLoaders) {
            // Keyed by implementation class name, so several loaded instances of one class count
            // as one.
            microserviceMap.put(microservice.getClass().getName(), microservice);
        }
    }

    /**
     * 获取微服务提供者
     * @return
     */
    public static Microservice getMicroservice() {

        if (microserviceMap.size() > 1) {
            throw new RuntimeException(String.format("只允许存在一个微服务实现者，找到%s个。", microserviceMap.size()));
        } else if (microserviceMap.size() == 1) {
            return microserviceMap.values().iterator().next();
        } else {
            String ignoreNoProviderException = ProperitesContainer.provider().getProperty("soa.server.ignoreNoProviderException", "false");
            // Boolean.valueOf is true only for "true" in any letter case, so any other value, or
            // the "false" default, throws.
            if(!Boolean.valueOf(ignoreNoProviderException)){
                throw new RuntimeException("找不到微服务实现者");
            }else{
                return null;
            }
        }
    }

}
