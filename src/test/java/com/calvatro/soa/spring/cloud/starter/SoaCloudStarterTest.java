package com.calvatro.soa.spring.cloud.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.architecture.caddy.conjure.ConjureException;
import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.provider.SoaAnnotationProxyClientProvider;
import com.calvatro.soa.client.annotation.provider.SoaAnnotationProxyClientProvider2;
import com.calvatro.soa.client.annotation.proxy.RestAnnotationClientProxy;
import com.calvatro.soa.client.business.SoaClientExecuteException;
import com.calvatro.soa.client.business.SoaTypeReference;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.mvc.adaptor.CloudRequestMappingHandlerAdapter;
import com.calvatro.soa.cloud.mvc.exception.CloudErrorAttributes;
import com.calvatro.soa.cloud.mvc.mapping.CloudRequestMappingHandlerMapping;
import com.calvatro.soa.cloud.rest.RestClientBehindTicket;
import com.calvatro.soa.cloud.util.MD5Utils;
import com.calvatro.soa.common.dto.RequestService;
import com.calvatro.soa.common.spring.SoaSpringContext;
import com.calvatro.soa.common.util.SoaReflectionUtils;
import com.calvatro.soa.component.OsoaComponentTicket;
import com.calvatro.soa.microservice.MicroserviceProvider;
import com.calvatro.soa.spring.cloud.starter.app.CloudTestApp;
import com.calvatro.soa.spring.cloud.starter.app.CloudTestApp.Greeting;
import com.calvatro.soa.spring.cloud.starter.app.client.GreetingClient;
import com.calvatro.soa.spring.cloud.starter.app.CloudTestApp.GreetingServiceImpl;
import com.calvatro.soa.spring.cloud.starter.configuration.SoaCloudAutoConfiguration;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.aop.framework.Advised;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * One Boot application: start, REST export under the cloud path, ZooKeeper discovery,
 * annotated REST clients. The cloud context path is set to /rpc to show the setting is used.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SoaCloudStarterTest {

    private static TestingServer zk;
    private static CuratorFramework curator;
    private static ConfigurableApplicationContext app;
    private static String base;
    /**
     * The path is the cloud context path, the service name, the version and the MD5 hex of the
     * signature, so each overload gets its own path.
     */
    private static final String HELLO = "/rpc/GreetingService/1.0/" + MD5Utils.md5Hex("hello(java.lang.String)");

    @BeforeAll
    static void start() throws Exception {
        // Starts an in-process ZooKeeper at once. The Curator client below inspects the
        // registration nodes in the last test.
        zk = new TestingServer(true);
        curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100));
        curator.start();
        // Port 0 picks a free port, which is read back through local.server.port.
        app = new SpringApplicationBuilder(CloudTestApp.class).run("--server.port=0",
                "--spring.application.name=soa-cloud-test",
                "--spring.cloud.soa.discovery.connect-str=" + zk.getConnectString(),
                "--spring.cloud.soa.discovery.host=127.0.0.1",
                "--spring.cloud.soa.discovery.cloud-context-path=/rpc");
        base = "http://127.0.0.1:" + app.getEnvironment().getProperty("local.server.port");
    }

    @AfterAll
    static void stop() throws Exception {
        // The last test has already closed the context. A second close on an inactive context does
        // nothing.
        app.close();
        curator.close();
        zk.close();
    }

    private static HttpResponse<String> post(String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static RestAnnotationClientProxy clientProxy() {
        // The client bean is an AOP proxy. This relies on its first advisor's advice being the
        // RestAnnotationClientProxy.
        return (RestAnnotationClientProxy) ((Advised) app.getBean("greetingClient")).getAdvisors()[0].getAdvice();
    }

    /**
     * What RestAnnotationClientProxy.invoke does past the licence check.
     */
    private static Object invokeBehindTicket(RestAnnotationClientProxy proxy, String serviceId, Method method, Object... args) throws Exception {
        // The signature must have a special method config, or the lookups below fail with a
        // NullPointerException.
        AnnotationBaseConfig config = proxy.getAnnotationBaseConfig();
        String signature = SoaReflectionUtils.buildMethodSignature(method);
        return MicroserviceProvider.getMicroservice().invoke(serviceId, proxy.getInterfaceName(), proxy.getServiceVersion(), method, args,
                method.getGenericReturnType(), config.getSpecialMethodConfig().get(signature), config.getMethodParameterMapping().get(signature),
                config.getSpecialMethodConfig().get(signature).getMethod(), config);
    }

    @Test
    @Order(1)
    void bootStartLoadsPostProcessorAndAutoConfiguration() {
        // the environment post-processor handed the soa connect string to Spring Cloud ZooKeeper
        assertEquals(zk.getConnectString(), app.getEnvironment().getProperty("spring.cloud.zookeeper.connect-string"));
        // The ZooKeeper discovery root stays /cloud, independent of the /rpc context path that is
        // served.
        assertEquals("/cloud", app.getEnvironment().getProperty("spring.cloud.zookeeper.discovery.root"));
        app.getBean(SoaCloudAutoConfiguration.class);
        app.getBean(CloudRequestMappingHandlerMapping.class);
        app.getBean(CloudRequestMappingHandlerAdapter.class);
        assertTrue(app.getBean(ErrorAttributes.class) instanceof CloudErrorAttributes);
        // The static SoaSpringContext must hand out the very bean held by the application context.
        assertSame(app.getBean(DiscoveryClientProperties.class), SoaSpringContext.getBean(DiscoveryClientProperties.class));
    }

    @Test
    @Order(2)
    void restExportUnderCloudPath() throws Exception {
        // overloaded methods: each path is the MD5 of its signature
        HttpResponse<String> hello = post(HELLO, "\"Ann\"");
        assertEquals("hello Ann", hello.body());
        // Return-Type carries the simple class name of the result.
        assertEquals("String", hello.headers().firstValue("Return-Type").orElse(null));

        // two parameters come as a JSON array; the method is declared on a base class and the
        // context header passes the interceptor
        String md5 = MD5Utils.md5Hex("hello(java.lang.String,int)");
        // The caller from the System-Context header comes back in each Greeting.
        HttpResponse<String> greetings = post("/rpc/GreetingService/1.0/" + md5, "[\"Bob\",2]", "System-Context", "{\"caller\":\"test\"}");
        List<Greeting> list = JSON.parseArray(greetings.body(), Greeting.class);
        // Numbering starts at 0, so element 1 is "#1".
        assertEquals("hello Bob #1", list.get(1).text);
        assertEquals("test", list.get(1).caller);

        // a parameter Spring resolves itself takes no place in the JSON array
        assertEquals("Cid x2 fr", post("/rpc/GreetingService/1.0/greet", "[\"Cid\",2]", "Accept-Language", "fr").body());

        String mappingInfo = get("/rpc/mappingInfo");
        assertTrue(mappingInfo.contains(HELLO) && mappingInfo.contains("/rpc/GreetingService/1.0/fail"), mappingInfo);
        // the bean listing looks a class up without running its static initialiser
        assertEquals("{}", get("/rpc/env/bean?clazz=" + Probe.class.getName()));
        assertFalse(PROBED.get());
    }

    /**
     * PROBED lives outside Probe, because reading a field of Probe would itself initialise Probe.
     */
    static final AtomicBoolean PROBED = new AtomicBoolean();

    static class Probe {
        static {
            PROBED.set(true);
        }
    }

    private static String get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    @Order(3)
    void cloudContextPathSettingChangesServedPath() throws Exception {
        // Only the configured /rpc prefix is mapped; /cloud gives 404.
        assertEquals(404, post(HELLO.replace("/rpc/", "/cloud/"), "\"Ann\"").statusCode());
        assertEquals(404, post("/cloud/mappingInfo", "").statusCode());
        assertEquals(200, post(HELLO, "\"Ann\"").statusCode());
    }

    @Test
    @Order(4)
    void errorAttributesCarryStackTraceOfFailingMethod() throws Exception {
        // Accept is set to JSON so the error body is a JSON object with an "error.detail" key.
        HttpResponse<String> response = post("/rpc/GreetingService/1.0/fail", "\"boom\"", "Accept", "application/json");
        assertEquals(500, response.statusCode());
        String detail = JSON.parseObject(response.body()).getString("error.detail");
        assertTrue(detail.startsWith("java.lang.IllegalStateException: boom") && detail.contains("GreetingServiceImpl.fail"), detail);

        Method fail = GreetingClient.class.getMethod("fail", String.class);
        // On the client side the remote 500 becomes a SoaClientExecuteException carrying the
        // status and the remote message.
        SoaClientExecuteException error = assertThrows(SoaClientExecuteException.class,
                () -> invokeBehindTicket(clientProxy(), "soa-cloud-test", fail, "boom"));
        assertTrue(error.getMessage().contains("status 500") && error.getMessage().contains("IllegalStateException: boom"), error.getMessage());
    }

    @Test
    @Order(5)
    void annotatedRestClientCallReachesRefusalAndInvokeRoundTrips() throws Exception {
        GreetingClient client = app.getBean(GreetingClient.class);
        // Calls through the bean are refused with ConjureException before any request is sent.
        assertThrows(ConjureException.class, () -> client.hello("Ann"));
        // a default method runs its own body; its remote call meets the check
        assertEquals("nobody", client.helloOrNobody(null));
        assertThrows(ConjureException.class, () -> client.helloOrNobody("Ann"));

        RestAnnotationClientProxy proxy = clientProxy();
        Method hello = GreetingClient.class.getMethod("hello", String.class);
        Method helloTimes = GreetingClient.class.getMethod("hello", String.class, int.class);
        // one argument config per parameter, whatever its annotations
        assertEquals("[who, times]", proxy.getAnnotationBaseConfig().getMethodParameterMapping().get(SoaReflectionUtils.buildMethodSignature(helloTimes))
                .getArgumentConfigs().stream().map(AnnotationArgumentConfig::getName).collect(Collectors.toList()).toString());

        assertEquals("hello Ann", invokeBehindTicket(proxy, proxy.getServiceId(), hello, "Ann"));
        // The context map is sent as the System-Context header. It is cleaned in finally so it
        // cannot leak into later tests.
        SystemContext.setContextMap(Collections.singletonMap("caller", "client"));
        try {
            // @SoaMethodClient without a path keeps the overload's MD5 path
            @SuppressWarnings("unchecked")
            List<Greeting> greetings = (List<Greeting>) invokeBehindTicket(proxy, proxy.getServiceId(), helloTimes, "Bob", 2);
            assertEquals("hello Bob #1", greetings.get(1).text);
            assertEquals("client", greetings.get(1).caller);
        } finally {
            SystemContext.clean();
        }
        // An unknown service id fails with a message naming that id.
        SoaClientExecuteException missing = assertThrows(SoaClientExecuteException.class,
                () -> invokeBehindTicket(proxy, "soa-missing", hello, "Ann"));
        assertTrue(missing.getMessage().contains("soa-missing"));
    }

    @Test
    @Order(5)
    void restClientRequestRoundTripsBehindRefusal() throws Exception {
        RequestService request = new RequestService();
        request.setServiceId("soa-cloud-test");
        request.setServiceName(CloudTestApp.GreetingService.class.getName());
        request.setServiceVersion("1.0");
        request.setMethodName(SoaReflectionUtils.buildMethodSignature(CloudTestApp.GreetingService.class.getMethod("hello", String.class, int.class)));
        request.setMethodParameters(new Object[]{"Cy", 1});
        request.setReturnType(new SoaTypeReference<List<Greeting>>() {}.getType());
        @SuppressWarnings("unchecked")
        List<Greeting> greetings = (List<Greeting>) RestClientBehindTicket.call(request);
        // With times set to 1 the only element is "#0".
        assertEquals("hello Cy #0", greetings.get(0).text);

        // JSON texts as SoaJsonCall.call(serviceId, ...) builds them: sent as they are, the object
        // result comes back as its JSON text
        RequestService json = new RequestService("soa-cloud-test", request.getServiceName(), request.getMethodName(), "1.0",
                RequestMethod.POST, new String[]{"\"Cy\"", "1"});
        String text = (String) RestClientBehindTicket.call(json);
        assertEquals("hello Cy #0", JSON.parseArray(text, Greeting.class).get(0).text);
    }

    @Test
    @Order(6)
    void licenceRefusalStaysInForce() {
        GreetingClient client = app.getBean(GreetingClient.class);
        // This snapshot of the server's call count proves that no refused call reached the server.
        int calls = GreetingServiceImpl.CALLS.get();
        // call failures are swallowed with this setting, the refusal is not; a new ticket refuses too
        System.setProperty("soa.server.annotationCall.throwException", "false");
        try {
            assertThrows(ConjureException.class, () -> client.hello("Ann"));
            assertThrows(ConjureException.class, () -> client.hello("Ann", 1));
            // Drops the cached ticket so the next call has to obtain a new one.
            OsoaComponentTicket.clearInstance();
            assertThrows(ConjureException.class, () -> client.fail("x"));
        } finally {
            System.clearProperty("soa.server.annotationCall.throwException");
        }
        assertEquals(calls, GreetingServiceImpl.CALLS.get());
    }

    /**
     * Two versions with one bean name must be rejected when the class is analysed.
     */
    @SoaServiceClient(name = "soa-cloud-test", serviceVersion = {"1.0", "2.0"}, beanNames = "one")
    interface TwoVersionsOneBean {
        String hello(String name);
    }

    @Test
    @Order(7)
    void clientAnnotationCheckedBeforeVersionsAreIndexed() throws Exception {
        SoaAnnotationProxyClientProvider provider = new SoaAnnotationProxyClientProvider();
        provider.setBaseScanPath("com.calvatro.soa.cloud.mvc");
        // Init has to run before analyseClass is called.
        provider.afterPropertiesSet();
        Exception error = assertThrows(Exception.class, () -> provider.analyseClass(TwoVersionsOneBean.class));
        assertTrue(error.getMessage().startsWith("not enough beanNames"), error.toString());

        // the scanning provider registers its clients once its own init has run
        SoaAnnotationProxyClientProvider2 provider2 = new SoaAnnotationProxyClientProvider2();
        provider2.afterPropertiesSet();
        provider2.createProxy(GreetingClient.class);
        assertTrue(provider2.getBean("greetingClient") instanceof GreetingClient);
    }

    @Test
    @Order(8)
    void discoveryRegistersOnStartAndLeavesOnClose() throws Exception {
        // This test runs last because it closes the application. Exactly one instance must be
        // registered under the discovery root.
        List<String> ids = curator.getChildren().forPath("/cloud/soa-cloud-test");
        assertEquals(1, ids.size());
        Map<?, ?> instance = JSON.parseObject(curator.getData().forPath("/cloud/soa-cloud-test/" + ids.get(0)), Map.class);
        assertEquals("127.0.0.1", instance.get("address"));
        assertEquals(app.getEnvironment().getProperty("local.server.port"), String.valueOf(instance.get("port")));
        // The instance's payload metadata carries the cloud context path, so clients can build the
        // /rpc paths.
        assertEquals("/rpc", ((Map<?, ?>) ((Map<?, ?>) instance.get("payload")).get("metadata")).get("cloudContextPath"));

        // Closing the context deregisters the instance, which empties the service node.
        app.close();
        assertTrue(curator.getChildren().forPath("/cloud/soa-cloud-test").isEmpty());
        assertFalse(app.isActive());
    }
}
