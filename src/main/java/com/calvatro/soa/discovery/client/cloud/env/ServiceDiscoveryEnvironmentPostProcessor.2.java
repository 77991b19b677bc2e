package com.calvatro.soa.discovery.client.cloud.env;

import com.calvatro.soa.microservice.Microservice;
import com.calvatro.soa.microservice.MicroserviceProvider;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Runs while the Spring environment is prepared, before beans exist; with no microservice it does
 * nothing.
 */
public class ServiceDiscoveryEnvironmentPostProcessor implements EnvironmentPostProcessor {

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        Microservice microservice = MicroserviceProvider.getMicroservice() ;
        if (microservice != null) {
            microservice.setEnvironmentProperties(environment);
        }
    }

}
