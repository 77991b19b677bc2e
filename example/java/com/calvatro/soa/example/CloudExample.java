/*
 * Runs the REST side of the example against the given ZooKeeper. start boots one Spring Boot
 * context; run lists the instances registered under SERVICE_ID, reads the exported method paths
 * from the application's own mappingInfo endpoint, and calls HelloClient first through its Spring
 * proxy and then straight through Microservice.invoke. The static context is the state they share,
 * so start must come before run's lookups and serviceDiscovery. stop closes the context and then
 * reports what is left under the service's ZooKeeper path. start and stop are synchronized, so two
 * threads cannot both create or both close the context.
 */
package com.calvatro.soa.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvatro.architecture.caddy.conjure.ConjureException;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.client.annotation.proxy.RestAnnotationClientProxy;
import com.calvatro.soa.common.util.SoaReflectionUtils;
import com.calvatro.soa.example.cloud.HelloClient;
import com.calvatro.soa.example.cloud.HelloServiceImpl;
import com.calvatro.soa.microservice.MicroserviceProvider;
import com.calvatro.soa.spring.cloud.starter.annotation.EnableSoaServiceClients;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceInstance;
import org.springframework.aop.framework.Advised;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.util.StreamUtils;

/**
 * A Spring Boot web application exports HelloService under the cloud path, registers in
 * ZooKeeper, and gets HelloClient as a bean; the client call ends in the licence refusal, and
 * Microservice.invoke does the HTTP round trip behind it.
 */
public class CloudExample {

    /**
     * Used as the Boot application name, as the discovery query name and as the child path under
     * /cloud; it matches the name in HelloClient's SoaServiceClient annotation.
     */
    public static final String SERVICE_ID = "soa-example";

    /**
     * Null until start and again after stop; serviceDiscovery and run dereference it without a
     * check.
     */
    private static ConfigurableApplicationContext context;

    /**
     * Boot configuration: auto-configuration, client proxies scanned from HelloClient's package,
     * and HelloServiceImpl imported as the bean to export.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableSoaServiceClients(basePackageClasses = HelloClient.class)
    @Import(HelloServiceImpl.class)
    public static class App {
    }

    /**
     * Starts the application once (random port, ZooKeeper at zkConnect) and returns it; other parts
     * of the example reuse the running export.
     */
    public static synchronized ConfigurableApplicationContext start(String zkConnect) {
        // Later calls return the running context and ignore their zkConnect argument.
        if (context == null) {
            // server.port=0 lets the embedded server take a free port, which run reads back from
            // local.server.port.
            context = new SpringApplicationBuilder(App.class).run("--server.port=0", "--spring.application.name=" + SERVICE_ID,
                    "--spring.cloud.soa.discovery.connect-str=" + zkConnect, "--spring.cloud.soa.discovery.host=127.0.0.1");
        }
        return context;
    }

    /**
     * Closes the application (it leaves ZooKeeper); call it before ZooKeeper stops.
     */
    public static synchronized void stop(String zkConnect) throws Exception {
        if (context != null) {
            context.close();
            // Cleared right after closing, so a later start builds a fresh context.
            context = null;
            // A separate short-lived Curator client is used because the application's own client
            // went away with the context; RetryOneTime(100) retries a failed operation once after
            // 100 ms.
            try (CuratorFramework curator = CuratorFrameworkFactory.newClient(zkConnect, new RetryOneTime(100))) {
                curator.start();
                System.out.println("closed the application; instances of " + SERVICE_ID + " left in ZooKeeper: "
                        + curator.getChildren().forPath("/cloud/" + SERVICE_ID));
            }
        }
    }

    /**
     * getBean by type returns a raw ServiceDiscovery, hence the unchecked cast; Spring's getBean
     * throws if there is no such bean or more than one.
     */
    @SuppressWarnings("unchecked")
    private static ServiceDiscovery<ZookeeperInstance> serviceDiscovery() {
        return context.getBean(ServiceDiscovery.class);
    }

    /**
     * Calls start itself, so it also works when it is the first call.
     */
    public static void run(String zkConnect) throws Exception {
        System.out.println("== Cloud: Boot start, REST export, ZooKeeper discovery, annotated REST client");
        start(zkConnect);
        // Boot fills local.server.port once the server has bound, giving the real port chosen for
        // port 0.
        String port = context.getEnvironment().getProperty("local.server.port");
        System.out.println("started the application on port " + port);

        for (ServiceInstance<ZookeeperInstance> instance : serviceDiscovery().queryForInstances(SERVICE_ID)) {
            System.out.println("registered in ZooKeeper: " + instance.getName() + " " + instance.getAddress() + ":" + instance.getPort()
                    + " metadata " + instance.getPayload().getMetadata());
        }

        // The endpoint returns a JSON array with one object per exported interface; entries
        // flagged manager are skipped, so only business methods and their paths are printed.
        String mappingInfo = StreamUtils.copyToString(new URL("http://127.0.0.1:" + port + "/cloud/mappingInfo").openStream(), StandardCharsets.UTF_8);
        for (Object exported : JSON.parseArray(mappingInfo)) {
            JSONObject info = (JSONObject) exported;
            if (!info.getBooleanValue("manager")) {
                info.getJSONArray("methods").forEach(m -> System.out.println("exported " + info.getString("interfaceName") + "."
                        + ((JSONObject) m).getString("methodName") + " at " + ((JSONObject) m).get("paths")));
            }
        }

        // The proxy bean that EnableSoaServiceClients built from HelloClient's annotation.
        HelloClient client = context.getBean(HelloClient.class);
        System.out.println("client bean " + String.join(",", context.getBeanNamesForType(HelloClient.class)) + ": a proxy of HelloClient");
        // The call is expected to throw ConjureException, which is printed; any other exception
        // ends run.
        try {
            client.greet("Ann", 2);
        } catch (ConjureException e) {
            System.out.println("client.greet(\"Ann\", 2) -> licence refusal: " + e);
        }

        // Unwraps the Spring AOP proxy: the first advisor's advice is the
        // RestAnnotationClientProxy holding the client's config, and the cast fails if the bean is
        // built differently.
        RestAnnotationClientProxy proxy = (RestAnnotationClientProxy) ((Advised) client).getAdvisors()[0].getAdvice();
        Method greet = HelloClient.class.getMethod("greet", String.class, int.class);
        // Printing the result's class shows what type the generic return type of greet was decoded
        // into.
        Object greeting = invoke(proxy, proxy.getServiceId(), greet, "Ann", 2);
        System.out.println("Microservice.invoke greet(\"Ann\", 2) over HTTP -> " + greeting + " as " + greeting.getClass().getName());
        Method hello = HelloClient.class.getMethod("hello", String.class);
        System.out.println("Microservice.invoke hello(\"Bob\") over HTTP -> " + invoke(proxy, proxy.getServiceId(), hello, "Bob"));
        try {
            // A serviceId with no registered instances makes invoke throw; the exception is
            // printed instead of ending run.
            invoke(proxy, "soa-missing", hello, "Bob");
        } catch (Exception e) {
            System.out.println("Microservice.invoke with serviceId soa-missing -> " + e);
        }
    }

    /**
     * The call RestAnnotationClientProxy makes once the licence check has passed.
     */
    private static Object invoke(RestAnnotationClientProxy proxy, String serviceId, Method method, Object... args) throws Exception {
        // One base config serves the whole interface; both of its maps are keyed by the method
        // signature built on the next line.
        AnnotationBaseConfig config = proxy.getAnnotationBaseConfig();
        String signature = SoaReflectionUtils.buildMethodSignature(method);
        // The method needs an entry here, since methodConfig.getMethod() is called below.
        AnnotationMethodConfig methodConfig = config.getSpecialMethodConfig().get(signature);
        // Passes the target service, interface and version, the method and arguments, the generic
        // return type for decoding, the per-method config, the argument config (this map allows
        // null values), the request method taken from the method config, and the base config.
        return MicroserviceProvider.getMicroservice().invoke(serviceId, proxy.getInterfaceName(), proxy.getServiceVersion(), method, args,
                method.getGenericReturnType(), methodConfig, config.getMethodParameterMapping().get(signature), methodConfig.getMethod(), config);
    }
}
