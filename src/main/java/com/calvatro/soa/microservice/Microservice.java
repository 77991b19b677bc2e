package com.calvatro.soa.microservice;

import com.calvatro.soa.client.annotation.data.AnnotationArgumentsConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.ribbon.util.Server;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 微服务实施实现
 *
**/
public interface Microservice {

    /**
     * 服务注册
     */
    public void registerService(ApplicationContext applicationContext, DiscoveryClientProperties discoveryClientProperties);

    /**
     * 服务销毁
     */
    public void deregisterService(ApplicationContext applicationContext, DiscoveryClientProperties discoveryClientProperties);

    /**
     * 设置环境属性
     * @param environment
     */
    public void setEnvironmentProperties(ConfigurableEnvironment environment);

    /**
     * 执行远程调用
     * @param serviceName 服务名称
     * @param interfaceName 接口名称（服务路径）
     * @param serviceVersion 服务版本
     * @param args 参数
     * @param returnType 返回类型
     * @param methodConfig 方法注解
     * @param argumentsConfig   Arguments注解
     * @param requestMethod 请求类型 post,put,get,delete
     * @param baseConfig  service注解
     * @return
     * @throws Exception
     */
    public Object invoke(String serviceName, String interfaceName, String serviceVersion, Method method, Object[] args, Type returnType, final AnnotationMethodConfig methodConfig, final AnnotationArgumentsConfig argumentsConfig,final RequestMethod requestMethod,final AnnotationBaseConfig baseConfig) throws Exception;

    /**
     * 获取服务实例
     * @param serverEntity
     * @return
     */
    public Server getServer(Object serverEntity);
}
