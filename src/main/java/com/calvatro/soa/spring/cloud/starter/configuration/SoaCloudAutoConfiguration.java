/*
 * Wires the servlet-only SOA cloud stack: a custom handler mapping ranked ahead of the others with
 * its own interceptors, a handler adapter with a fixed resolver and return-value chain, an error
 * attributes bean and two lifecycle listeners. Once the web server has started, the first listener
 * records the bound port and then registers the microservice. On context close the second listener
 * deregisters it. Both act only when MicroserviceProvider yields a microservice and registration
 * is enabled in DiscoveryClientProperties, so the same condition guards registering and
 * deregistering.
 */
package com.calvatro.soa.spring.cloud.starter.configuration;

import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.mvc.adaptor.CloudRequestMappingHandlerAdapter;
import com.calvatro.soa.cloud.mvc.exception.CloudErrorAttributes;
import com.calvatro.soa.cloud.mvc.interceptor.CloudAuthInterceptor;
import com.calvatro.soa.cloud.mvc.interceptor.CloudContextInterceptor;
import com.calvatro.soa.cloud.mvc.interceptor.CloudTraceInterceptor;
import com.calvatro.soa.cloud.mvc.mapping.CloudRequestMappingHandlerMapping;
import com.calvatro.soa.cloud.mvc.resolver.CloudHandlerMethodArgumentResolver;
import com.calvatro.soa.cloud.mvc.resolver.CloudHandlerMethodReturnValueHandler;
import com.calvatro.soa.common.spring.SoaSpringContext;
import com.calvatro.soa.common.spring.SoaSpringPostProcessor;
import com.calvatro.soa.microservice.Microservice;
import com.calvatro.soa.microservice.MicroserviceProvider;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.mvc.method.annotation.ServletRequestMethodArgumentResolver;
import org.springframework.web.servlet.mvc.method.annotation.ServletResponseMethodArgumentResolver;
import org.springframework.web.method.annotation.RequestParamMethodArgumentResolver;

/**
 * 云服务自动配置：在 cloud 上下文路径下发布 @SoaServiceRegister 服务，并在 web 服务启动后注册、上下文关闭时注销
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties(DiscoveryClientProperties.class)
@AutoConfigureBefore(ErrorMvcAutoConfiguration.class)
public class SoaCloudAutoConfiguration {

    @Bean
    public SoaSpringContext soaSpringContext() {
        return new SoaSpringContext();
    }

    /**
     * Static so Spring can create this post-processor without first instantiating the
     * configuration class, which matters for post-processor beans that must exist before ordinary
     * beans.
     */
    @Bean
    public static SoaSpringPostProcessor soaSpringPostProcessor() {
        return new SoaSpringPostProcessor();
    }

    /**
     * 排在 Spring Boot 自己的映射之前
     */
    @Bean
    public CloudRequestMappingHandlerMapping cloudRequestMappingHandlerMapping() {
        CloudRequestMappingHandlerMapping mapping = new CloudRequestMappingHandlerMapping();
        mapping.setOrder(Ordered.HIGHEST_PRECEDENCE);
        // Interceptors run in the listed order on each request: context first, then auth, then
        // trace.
        mapping.setInterceptors(new CloudContextInterceptor(), new CloudAuthInterceptor(), new CloudTraceInterceptor());
        return mapping;
    }

    @Bean
    public CloudRequestMappingHandlerAdapter cloudRequestMappingHandlerAdapter() {
        CloudRequestMappingHandlerAdapter adapter = new CloudRequestMappingHandlerAdapter();
        // Resolvers are tried in list order, so the cloud resolver gets first claim on every
        // parameter; RequestParamMethodArgumentResolver built with true also resolves simple-type
        // parameters that carry no @RequestParam.
        adapter.setArgumentResolvers(Arrays.asList(new CloudHandlerMethodArgumentResolver(),
                new ServletRequestMethodArgumentResolver(), new ServletResponseMethodArgumentResolver(),
                new RequestParamMethodArgumentResolver(true)));
        // With a single handler in the list, a return value it does not support has no fallback
        // handler.
        adapter.setReturnValueHandlers(Collections.singletonList(new CloudHandlerMethodReturnValueHandler()));
        return adapter;
    }

    @Bean
    public ErrorAttributes cloudErrorAttributes() {
        return new CloudErrorAttributes();
    }

    @Bean
    public ApplicationListener<WebServerInitializedEvent> soaServiceRegisterListener(DiscoveryClientProperties properties) {
        return event -> {
            // Stored before registerService runs so the port is already set then; with a
            // configured port of 0 this is the port actually bound.
            DiscoveryClientProperties.getPort().set(event.getWebServer().getPort());
            Microservice microservice = MicroserviceProvider.getMicroservice();
            if (microservice != null && properties.isRegister()) {
                microservice.registerService(event.getApplicationContext(), properties);
            }
        };
    }

    @Bean
    public ApplicationListener<ContextClosedEvent> soaServiceDeregisterListener(DiscoveryClientProperties properties) {
        return event -> {
            Microservice microservice = MicroserviceProvider.getMicroservice();
            if (microservice != null && properties.isRegister()) {
                microservice.deregisterService(event.getApplicationContext(), properties);
            }
        };
    }
}
