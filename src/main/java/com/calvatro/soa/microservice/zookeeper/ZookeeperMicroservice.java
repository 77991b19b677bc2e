/*
 * Implements Microservice on Spring Cloud ZooKeeper and Ribbon. setEnvironmentProperties only
 * takes effect if it runs before the Spring Cloud ZooKeeper beans read their settings.
 * registerService builds a Curator ServiceInstance from DiscoveryClientProperties and keeps it per
 * ApplicationContext in registeredInstances, which deregisterService then consumes. invoke asks
 * Ribbon's load balancer for reachable servers, lets RibbonServerUtils pick one, builds the URL
 * from that instance's metadata and the method path, sends JSON through
 * ContextClientHttpRequestInterceptor and converts the reply.
 */
package com.calvatro.soa.microservice.zookeeper;

import com.alibaba.fastjson.JSON;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentsConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.client.business.SoaClientExecuteException;
import com.calvatro.soa.cloud.context.TimeoutContext;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.rest.interceptor.ContextClientHttpRequestInterceptor;
import com.calvatro.soa.cloud.ribbon.util.RibbonServerUtils;
import com.calvatro.soa.cloud.ribbon.util.Server;
import com.calvatro.soa.cloud.util.HttpPathUtils;
import com.calvatro.soa.common.spring.SoaSpringContext;
import com.calvatro.soa.discovery.ServiceDiscoveryUtils;
import com.calvatro.soa.microservice.Microservice;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;
import org.apache.curator.x.discovery.UriSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.InterceptingClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 基于 Spring Cloud ZooKeeper 服务发现与 Ribbon 的微服务实现：
 * 注册/注销走 Spring Cloud 的 ServiceDiscovery&lt;ZookeeperInstance&gt;，调用时由 Ribbon 取得 serviceId 的实例，
 * 再经 RibbonServerUtils 选出一台，按 CloudRequestMappingHandlerMapping 的路径规则发起 JSON 请求
 */
public class ZookeeperMicroservice implements Microservice {

    private static final Logger log = LoggerFactory.getLogger(ZookeeperMicroservice.class);

    private final RibbonServerUtils ribbonServerUtils = new RibbonServerUtils();

    /**
     * One interceptor instance shared by all requests; it is the only interceptor each request
     * gets.
     */
    private final ClientHttpRequestInterceptor contextInterceptor = new ContextClientHttpRequestInterceptor();

    /**
     * 每个应用上下文注册的实例，注销时使用
     */
    private final Map<ApplicationContext, ServiceInstance<ZookeeperInstance>> registeredInstances = new ConcurrentHashMap<>();

    /**
     * spring.cloud.soa.discovery 的连接串与根路径交给 Spring Cloud ZooKeeper；
     * 注册只由 registerService 完成，所以关闭 Spring Cloud 自己的自动注册（否则同一应用会注册两次）。
     * 放在最后，应用显式给出的 spring.cloud.zookeeper 设置仍然优先
     */
    @Override
    public void setEnvironmentProperties(ConfigurableEnvironment environment) {
        Map<String, Object> properties = new HashMap<>();
        // Without a connect string, the application's own setting or the Spring Cloud default
        // applies.
        String connectStr = environment.getProperty("spring.cloud.soa.discovery.connect-str");
        if (StringUtils.isNotBlank(connectStr)) {
            properties.put("spring.cloud.zookeeper.connect-string", connectStr);
        }
        // The root is /cloud when spring.cloud.soa.discovery.root is unset.
        properties.put("spring.cloud.zookeeper.discovery.root", environment.getProperty("spring.cloud.soa.discovery.root", "/cloud"));
        properties.put("spring.cloud.service-registry.auto-registration.enabled", "false");
        // A second call replaces the earlier source of the same name, since addLast first removes
        // an existing one.
        environment.getPropertySources().addLast(new MapPropertySource("soaDiscoveryProperties", properties));
    }

    @Override
    public void registerService(ApplicationContext applicationContext, DiscoveryClientProperties discoveryClientProperties) {
        Environment environment = applicationContext.getEnvironment();
        // The application name becomes the registered service name, with "application" when unset.
        String name = environment.getProperty("spring.application.name", "application");
        // A blank configured instance id gets a random UUID, so each start registers a new id
        // unless one is configured.
        String id = StringUtils.defaultIfBlank(discoveryClientProperties.getInstanceId(), UUID.randomUUID().toString());
        try {
            ServiceInstanceBuilder<ZookeeperInstance> builder = ServiceInstance.<ZookeeperInstance>builder()
                    .id(id)
                    .name(name)
                    .address(discoveryClientProperties.getHost())
                    .port(DiscoveryClientProperties.getPort().get())
                    .uriSpec(new UriSpec(discoveryClientProperties.getUriSpec()))
                    .payload(new ZookeeperInstance(id, name, ServiceDiscoveryUtils.getMetadata(environment, discoveryClientProperties)));
            // The SSL port is set only when configured; otherwise the builder's default stays.
            if (discoveryClientProperties.getInstanceSslPort() != null) {
                builder.sslPort(discoveryClientProperties.getInstanceSslPort());
            }
            ServiceInstance<ZookeeperInstance> instance = builder.build();
            serviceDiscovery(applicationContext).registerService(instance);
            // Stored only after registerService succeeded, so a failed registration leaves nothing
            // to deregister; registering again for the same context replaces the earlier entry.
            registeredInstances.put(applicationContext, instance);
            log.info("soa cloud register service {} id {} at {}:{}", name, id, instance.getAddress(), instance.getPort());
        } catch (Exception e) {
            // Any failure, including a missing ServiceDiscovery bean, is wrapped and thrown
            // unchecked.
            throw new IllegalStateException("soa cloud register service " + name + " failed", e);
        }
    }

    @Override
    public void deregisterService(ApplicationContext applicationContext, DiscoveryClientProperties discoveryClientProperties) {
        // remove() makes deregistration one-shot per context: a repeated call finds nothing and
        // returns.
        ServiceInstance<ZookeeperInstance> instance = registeredInstances.remove(applicationContext);
        if (instance == null) {
            return;
        }
        try {
            serviceDiscovery(applicationContext).unregisterService(instance);
            log.info("soa cloud deregister service {} id {}", instance.getName(), instance.getId());
        } catch (Exception e) {
            // Unregister errors are only logged, and the entry is already gone, so nothing retries
            // it.
            log.error("soa cloud deregister service " + instance.getName() + " failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceDiscovery<ZookeeperInstance> serviceDiscovery(ApplicationContext applicationContext) {
        // Looks the bean up on each call instead of caching it; getBean throws if the context has
        // none or more than one.
        return applicationContext.getBean(ServiceDiscovery.class);
    }

    /**
     * 参数按 RestAnnotationClientProxy 的传法：serviceName 为 serviceId，interfaceName 为服务路径（接口简单名）。
     * 路径：contextPath + cloudContextPath（取自实例元数据）+ 服务路径 + 版本 + 方法路径，
     * 方法路径为 methodConfig 的 path（重载方法是签名 MD5），与发布端的映射一致。
     * 请求体：一个参数为它的 JSON，多个参数为 JSON 数组；返回头 Return-Type: String 时结果是原样的字符串，
     * 未给返回类型时结果是响应的 JSON 文本
     */
    @Override
    public Object invoke(String serviceName, String interfaceName, String serviceVersion, Method method, Object[] args, Type returnType,
                         AnnotationMethodConfig methodConfig, AnnotationArgumentsConfig argumentsConfig,
                         RequestMethod requestMethod, AnnotationBaseConfig baseConfig) throws Exception {
        SpringClientFactory clientFactory = SoaSpringContext.getBean(SpringClientFactory.class);
        // Only servers Ribbon lists as reachable are offered to chooseServer; a null choice ends
        // the call before any HTTP work.
        Server server = ribbonServerUtils.chooseServer(clientFactory.getLoadBalancer(serviceName).getReachableServers());
        if (server == null) {
            throw new SoaClientExecuteException("no available instance for serviceId " + serviceName);
        }
        Map<String, String> metadata = server.getMetadata();
        // A blank or absent path falls back to the plain method name.
        String methodPath = methodConfig == null || StringUtils.isBlank(methodConfig.getPath()) ? method.getName() : methodConfig.getPath();
        String url = HttpPathUtils.requestUrl(server.getHost() + ":" + server.getPort() + "/"
                + StringUtils.defaultString(metadata.get("contextPath")) + "/" + StringUtils.defaultString(metadata.get("cloudContextPath"))
                + "/" + interfaceName + "/" + StringUtils.defaultString(serviceVersion) + "/" + methodPath);

        // A new factory per call, so the timeouts set here never reach other calls.
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        int timeout = getTimeout(methodConfig, baseConfig);
        // Zero or less means no timeout was found, so the factory keeps its defaults and
        // HttpURLConnection's own apply.
        if (timeout > 0) {
            requestFactory.setConnectTimeout(timeout);
            requestFactory.setReadTimeout(timeout);
        }
        // Every RequestMethod name also exists in HttpMethod, so resolve finds a match; a null
        // requestMethod means POST.
        HttpMethod httpMethod = requestMethod == null ? HttpMethod.POST : HttpMethod.resolve(requestMethod.name());
        // The interceptor runs when execute() is called, after the body below has been written.
        ClientHttpRequest request = new InterceptingClientHttpRequestFactory(requestFactory, Collections.singletonList(contextInterceptor))
                .createRequest(URI.create(url), httpMethod);
        request.getHeaders().setContentType(MediaType.APPLICATION_JSON);
        request.getHeaders().setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        // Null or empty args send no body at all, even for POST.
        if (args != null && args.length > 0) {
            // String[] 是 SoaJsonCall/AbstractSoaClient 已写好的 JSON 文本，原样发送；对象参数在这里转成 JSON
            String json = !(args instanceof String[]) ? JSON.toJSONString(args.length == 1 ? args[0] : args)
                    : args.length == 1 ? String.valueOf(args[0]) : "[" + String.join(",", (String[]) args) + "]";
            // Example: String[] {"{\"a\":1}", "2"} is sent as [{"a":1},2]; a single String
            // argument goes as is, and a single object as its own JSON, not wrapped in an array.
            request.getBody().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // try-with-resources closes the response even when a non-2xx status throws below.
        try (ClientHttpResponse response = request.execute()) {
            int status = response.getRawStatusCode();
            // The body is read in full before the status check so its text can go into the
            // exception message.
            byte[] body = StreamUtils.copyToByteArray(response.getBody());
            // Integer division: statuses 200 to 299 give 2, and anything else fails the call.
            if (status / 100 != 2) {
                throw new SoaClientExecuteException("call " + url + " failed with status " + status + ": " + new String(body, StandardCharsets.UTF_8));
            }
            // Checked before returnType, so a String result is never parsed as JSON even when
            // returnType is set.
            if ("String".equals(response.getHeaders().getFirst("Return-Type"))) {
                // CloudHandlerMethodReturnValueHandler 用平台默认字符集写出字符串
                return new String(body);
            }
            // An empty body gives null whatever the returnType.
            String text = body.length == 0 ? null : new String(body, StandardCharsets.UTF_8);
            // Example: body {"id":1} with returnType Order parses into an Order; with returnType
            // null the caller gets the text {"id":1}.
            return text == null || returnType == null ? text : JSON.parseObject(text, returnType);
        }
    }

    /**
     * 方法注解的超时优先，其次服务注解的超时，再次当前线程的 TimeoutContext；都没有时不设超时
     */
    private int getTimeout(AnnotationMethodConfig methodConfig, AnnotationBaseConfig baseConfig) {
        // Null or non-positive values fall through to the next source, so 0 means unset at every
        // level.
        if (methodConfig != null && methodConfig.getTimeout() != null && methodConfig.getTimeout() > 0) {
            return methodConfig.getTimeout();
        }
        if (baseConfig != null && baseConfig.getSoaServiceClient() != null && baseConfig.getSoaServiceClient().timeout() > 0) {
            return baseConfig.getSoaServiceClient().timeout();
        }
        // Used as is; invoke applies it only when it is above 0.
        return TimeoutContext.getReadTimeout();
    }

    @Override
    public Server getServer(Object serverEntity) {
        // Wraps serverEntity in a new ZookeeperRibbonServer on each call.
        return new ZookeeperRibbonServer(serverEntity);
    }
}
