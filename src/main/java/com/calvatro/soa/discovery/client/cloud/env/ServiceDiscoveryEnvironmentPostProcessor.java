/*
 * Runs when Spring Boot prepares its environment and hands that environment to the current
 * microservice so the microservice can set its properties; when there is no microservice, the
 * environment is left as it is.
 */
package com.calvatro.soa.discovery.client.cloud.env;

import com.calvatro.soa.microservice.Microservice;
import com.calvatro.soa.microservice.MicroserviceProvider;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * SOA服务注册发现的配置检测
 */
public class ServiceDiscoveryEnvironmentPostProcessor implements EnvironmentPostProcessor {
    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment,
                                       SpringApplication application) {
        Microservice microservice = MicroserviceProvider.getMicroservice();
        if (microservice != null) {
            microservice.setEnvironmentProperties(environment);
        }
    }
}
