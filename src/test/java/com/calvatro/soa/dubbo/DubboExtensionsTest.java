package com.calvatro.soa.dubbo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.MethodConfig;
import com.alibaba.dubbo.config.ModuleConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.alibaba.dubbo.spring.boot.DubboProperties;
import com.alibaba.fastjson.JSON;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.soa.annotation.SoaServiceRegister;
import com.calvatro.soa.client.annotation.SoaMethodClient;
import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.client.annotation.config.SoaJsonCallGlobalConfig;
import com.calvatro.soa.client.annotation.data.AnnotationProxyConfig;
import com.calvatro.soa.client.annotation.provider.SoaAnnotationProxyClientProvider;
import com.calvatro.soa.client.annotation.proxy.DubboAnnotationClientProxy;
import com.calvatro.soa.client.business.SoaClientExecuteException;
import com.calvatro.soa.client.business.SoaMethodLocatorMetadata;
import com.calvatro.soa.client.business.SoaTimeoutMetadata;
import com.calvatro.soa.client.business.SoaTypeReference;
import com.calvatro.soa.client.business.SoaTypeReferenceMetadata;
import com.calvatro.soa.client.business.SoaVersionMetadata;
import com.calvatro.soa.client.util.DubboConfigUtil;
import com.calvatro.soa.common.dto.ServiceProfile;
import com.calvatro.soa.common.spring.SoaSpringPostProcessor;
import com.calvatro.soa.dubbo.client.business.util.RemoteCall;
import com.calvatro.soa.extend.dubbo.service.register.Soa2DubboServiceRegister;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.I0Itec.zkclient.ZkClient;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The Dubbo extensions against one in-process ZooKeeper: the provider is exported through
 * Soa2DubboServiceRegister, the clients come from a Spring context with the SOA client provider.
 */
class DubboExtensionsTest {

    public interface GreetingService {
        String hello(String name);

        Greeting greet(Greeting request);
    }

    /**
     * Public fields and Serializable, since it travels as the argument and result of greet.
     */
    public static class Greeting implements Serializable {
        public String name;
        public String servedBy;
    }

    /**
     * useDubbo with useRest off makes Dubbo clients; the versions pair with the bean names in
     * order, so greetingClientV2 reaches the 2.0 provider.
     */
    @SoaServiceClient(name = "greeting", interfaceName = "com.calvatro.soa.dubbo.DubboExtensionsTest$GreetingService",
            useRest = false, useDubbo = true, serviceVersion = {"1.0", "2.0"}, beanNames = {"greetingClient", "greetingClientV2"})
    public interface GreetingClient {
        // Becomes the timeout of the "hello" MethodConfig of the 1.0 reference.
        @SoaMethodClient(timeout = 2500)
        String hello(String name);

        Greeting greet(Greeting request);

        // GreetingService has no bye, so calls fail with "No such method bye".
        String bye(String name);
    }

    @SoaServiceRegister(interfaceClass = GreetingService.class, version = "1.0")
    public static class GreetingServiceImpl implements GreetingService {
        final String servedBy;

        GreetingServiceImpl(String servedBy) {
            this.servedBy = servedBy;
        }

        public String hello(String name) {
            // Reports which provider answered, and the gray group and context map seen on the
            // provider side, so tests can tell what travelled with the call.
            return name + "@" + servedBy + " group=" + OdySession.getGrayGroup() + " context=" + SystemContext.getContextMap();
        }

        public Greeting greet(Greeting request) {
            request.servedBy = servedBy;
            return request;
        }
    }

    /**
     * Its own annotation carries version 2.0; export reads it from bean.getClass().
     */
    @SoaServiceRegister(interfaceClass = GreetingService.class, version = "2.0")
    public static class GreetingServiceV2 extends GreetingServiceImpl {
        GreetingServiceV2() {
            super("ody");
        }
    }

    /**
     * Request for RemoteCall: the metadata names service, method, version, timeout and result
     * type, and name is the value sent back in the Greeting.
     */
    public static class GreetRequest implements SoaTypeReferenceMetadata, SoaVersionMetadata, SoaTimeoutMetadata {
        public String name = "remote";

        public String getServiceName() {
            return GreetingService.class.getName();
        }

        public String getMethodName() {
            return "greet";
        }

        public String getVersion() {
            return "1.0";
        }

        public long getTimeout() {
            return 3000;
        }

        public SoaTypeReference getSoaTypeReference() {
            // Anonymous subclass so Greeting stays readable as the type argument; metadata without
            // a type reference is rejected.
            return new SoaTypeReference<Greeting>() {
            };
        }
    }

    static TestingServer zk;
    static GenericApplicationContext context;
    static GreetingClient client;

    @BeforeAll
    static void start() throws Exception {
        // Shared by all tests; this constructor starts the server.
        zk = new TestingServer();
        // Dubbo 2.6.5 registers providers under a non-loopback address; keep the calls on loopback.
        Field localAddress = NetUtils.class.getDeclaredField("LOCAL_ADDRESS");
        localAddress.setAccessible(true);
        localAddress.set(null, InetAddress.getLoopbackAddress());
        // Turns off Dubbo's QoS server so no extra port is opened.
        System.setProperty("dubbo.application.qos.enable", "false");
        // Set before the first export so the provider registers with the in-process ZooKeeper.
        System.setProperty("dubbo.registry.address", zk.getConnectString());
        System.setProperty("dubbo.registry.protocol", "zookeeper");
        System.setProperty("dubbo.registry.client", "zkclient");
        // The 1.0 provider without gray settings; calls with no gray group must land here.
        export(new GreetingServiceImpl("normal"), null);

        context = new GenericApplicationContext();
        // SoaSpringPostProcessor rewrites the Dubbo config beans: it adds router=gray and replaces
        // the consumer proxy "jdk" with "ody-javassist".
        context.registerBean("soaSpringPostProcessor", SoaSpringPostProcessor.class);
        context.registerBean("app", ApplicationConfig.class, bd -> bd.getPropertyValues().add("name", "dubbo-test-client"));
        context.registerBean("registry", RegistryConfig.class,
                bd -> bd.getPropertyValues().add("protocol", "zookeeper").add("address", zk.getConnectString()));
        context.registerBean("consumer", ConsumerConfig.class, bd -> bd.getPropertyValues().add("proxy", "jdk"));
        // Scans this package for @SoaServiceClient interfaces, giving greetingClient and
        // greetingClientV2.
        context.registerBean("clients", SoaAnnotationProxyClientProvider.class,
                bd -> bd.getPropertyValues().add("baseScanPath", "com.calvatro.soa.dubbo"));
        context.refresh();
        client = context.getBean("greetingClient", GreetingClient.class);
    }

    @AfterAll
    static void stop() throws Exception {
        context.close();
        // Unexports the providers and frees their ports before ZooKeeper goes.
        ProtocolConfig.destroyAll();
        zk.close();
        for (String key : new String[]{"dubbo.application.qos.enable", "dubbo.registry.address", "dubbo.registry.protocol", "dubbo.registry.client"}) {
            System.clearProperty(key);
        }
    }

    /**
     * confs null exports with defaults; entries "applicationConfig" and "protocolConfig" replace
     * them.
     */
    static void export(GreetingServiceImpl bean, Map<String, Object> confs) {
        SoaServiceRegister register = bean.getClass().getAnnotation(SoaServiceRegister.class);
        ServiceProfile profile = new ServiceProfile();
        profile.setServiceAppName("dubbo-test-provider");
        profile.setServiceVersion(register.version());
        Soa2DubboServiceRegister.getInstances(profile).register(bean, register.interfaceClass().getName(), profile, confs);
    }

    static List<String> providerUrls() throws Exception {
        // The I0Itec ZkClient, not com.calvatro.zk.client.ZkClient; provider URLs are stored
        // URL-encoded and decoded here before matching.
        ZkClient zkClient = new ZkClient(zk.getConnectString(), 5000, 5000);
        try {
            List<String> urls = zkClient.getChildren("/dubbo/" + URL.encode(GreetingService.class.getName()) + "/providers");
            urls.replaceAll(URL::decode);
            return urls;
        } finally {
            zkClient.close();
        }
    }

    @Test
    void annotatedDubboClientCallsTheProviderGenerically() {
        assertThat(client.hello("ann")).startsWith("ann@");
        Greeting request = new Greeting();
        request.name = "bo";
        assertThat(client.greet(request).name).isEqualTo("bo");
        // References are keyed "/" + interface + ":" + version.
        List<MethodConfig> methods = DubboAnnotationClientProxy.referenceConfigs.get("/" + GreetingService.class.getName() + ":1.0").getMethods();
        assertThat(methods).anySatisfy(m -> assertThat(m.getName() + m.getTimeout()).isEqualTo("hello2500"));
        assertThatThrownBy(() -> client.bye("cy")).isInstanceOf(SoaClientExecuteException.class)
                .hasStackTraceContaining("No such method bye");
    }

    /** Under Dubbo Spring Boot the configs come from DubboProperties, module included. */
    @Test
    void dubboPropertiesFillTheClientConfigs() {
        DubboProperties properties = new DubboProperties();
        properties.setApplication(new ApplicationConfig("props-app"));
        properties.setModule(new ModuleConfig("props-module"));
        properties.setRegistry(new RegistryConfig("zookeeper://127.0.0.1:2181/some/path"));
        GenericApplicationContext propsContext = new GenericApplicationContext();
        propsContext.registerBean(DubboProperties.class, () -> properties);
        propsContext.refresh();
        AnnotationProxyConfig config = new AnnotationProxyConfig(GreetingClient.class.getAnnotation(SoaServiceClient.class),
                GreetingClient.class, SoaJsonCallGlobalConfig.getInstance(), propsContext);
        DubboAnnotationClientProxy proxy = new DubboAnnotationClientProxy(config, 0, SoaJsonCallGlobalConfig.getInstance());
        // An empty bean name makes the proxy take the configs from DubboProperties in the context.
        assertThat(proxy.getBean(propsContext, "", ModuleConfig.class).getName()).isEqualTo("props-module");
        // The path after the host and port is dropped from the registry address.
        assertThat(proxy.getBean(propsContext, "", RegistryConfig.class).getAddress()).isEqualTo("zookeeper://127.0.0.1:2181");
        assertThat(proxy.getBean(propsContext, "", ApplicationConfig.class).getParameters()).containsEntry("router", "gray");
        propsContext.close();
    }

    @Test
    void registerCenterExportsAndPostProcessorFillsConfigs() throws Exception {
        assertThat(providerUrls()).anySatisfy(url -> assertThat(url)
                .startsWith("dubbo://127.0.0.1:20881/").contains("application=dubbo-test-provider", "version=1.0"));
        assertThat(context.getBean(ApplicationConfig.class).getParameters()).containsEntry("router", "gray");
        assertThat(context.getBean(ConsumerConfig.class).getProxy()).isEqualTo("ody-javassist");
    }

    @Test
    void grayGroupRoutesToTheGrayProviderAndTravelsWithTheContext() throws Exception {
        System.setProperty("grayGroup", "blue");
        // The property is read while the config is changed and cleared right after, so only this
        // application config carries the blue group.
        ApplicationConfig grayApplication = DubboConfigUtil.modifyApplicationConfig(new ApplicationConfig("dubbo-test-gray"), true);
        System.clearProperty("grayGroup");
        Map<String, Object> confs = new HashMap<>();
        confs.put("applicationConfig", grayApplication);
        // A free port of its own, so the gray provider does not clash with the normal one.
        confs.put("protocolConfig", Collections.singletonList(new ProtocolConfig("dubbo", NetUtils.getAvailablePort())));
        export(new GreetingServiceImpl("gray"), confs);
        // Gives the registry time to tell the client about the new provider.
        Thread.sleep(500);
        try {
            OdySession.markRpcRequestThread();
            // Four calls each way, so a route that reached the right provider by chance would
            // show.
            for (int i = 0; i < 4; i++) {
                assertThat(client.hello("a")).isEqualTo("a@normal group=null context=null");
            }
            OdySession.setGrayGroup("blue");
            SystemContext.setContextMap(Collections.singletonMap("user", "ann"));
            for (int i = 0; i < 4; i++) {
                assertThat(client.hello("a")).isEqualTo("a@gray group=blue context={user=ann}");
            }
        } finally {
            // Clears the thread's session and context so later tests run with no gray group.
            OdySession.remove();
            SystemContext.clean();
        }
    }

    @Test
    void genericJsonCallsAndTheOdyDubboProtocol() throws Exception {
        ReferenceConfig<GenericService> reference = new ReferenceConfig<>();
        reference.setApplication(DubboConfigUtil.createApplicationConfig("dubbo-test-generic"));
        reference.setRegistry(DubboConfigUtil.modifyRegistryConfig(new RegistryConfig(), zk.getConnectString(), null));
        reference.setInterface(GreetingService.class.getName());
        DubboConfigUtil.modifyReferenceConfig(reference, "1.0", 3000, true);
        GenericService generic = reference.get();
        try (OdySession.Scope scope = OdySession.newScope()) {
            // With this mark the argument is JSON text and the result comes back as JSON text.
            OdySession.markGenricRpcRequestThread();
            Object json = generic.$invoke("greet", null, new Object[]{"{\"name\":\"dee\"}"});
            assertThat(JSON.parseObject((String) json, Greeting.class).name).isEqualTo("dee");
        }
        // without the mark Dubbo's own GenericFilter answers, with a generalised map
        Object map = generic.$invoke("greet", null, new Object[]{Collections.singletonMap("name", "eve")});
        assertThat(map).isInstanceOfSatisfying(Map.class, m -> assertThat(m.get("name")).isEqualTo("eve"));

        // The 2.0 provider over the odydubbo protocol, on a port of its own; greetingClientV2 must
        // reach it.
        export(new GreetingServiceV2(), Collections.singletonMap("protocolConfig",
                Collections.singletonList(new ProtocolConfig("odydubbo", NetUtils.getAvailablePort()))));
        Thread.sleep(500);
        assertThat(providerUrls()).anySatisfy(url -> assertThat(url).startsWith("odydubbo://").contains("version=2.0"));
        assertThat(context.getBean("greetingClientV2", GreetingClient.class).hello("fay")).startsWith("fay@ody");

        // a provider that is not up fails the reference instead of giving a broken invoker
        ReferenceConfig<GreetingService> down = new ReferenceConfig<>();
        down.setApplication(DubboConfigUtil.createApplicationConfig("dubbo-test-down"));
        down.setInterface(GreetingService.class);
        // A freshly free port, so nothing listens there.
        down.setUrl("odydubbo://127.0.0.1:" + NetUtils.getAvailablePort() + "/" + GreetingService.class.getName());
        assertThatThrownBy(down::get).isInstanceOf(RpcException.class);
    }

    @Test
    void remoteCallSendsTheRequestAndReadsTheTypedResult() {
        Greeting greeting = new RemoteCall().call(new GreetRequest());
        assertThat(greeting.name).isEqualTo("remote");
        // Only checked as non-blank: depending on which tests ran first, either 1.0 provider may
        // answer.
        assertThat(greeting.servedBy).isNotBlank();
        SoaMethodLocatorMetadata untyped = new SoaMethodLocatorMetadata() {
            public String getServiceName() {
                return GreetingService.class.getName();
            }

            public String getMethodName() {
                return "greet";
            }
        };
        // Metadata without a type reference is refused with IllegalArgumentException.
        assertThatThrownBy(() -> new RemoteCall().call(untyped)).isInstanceOf(IllegalArgumentException.class);
        GreetRequest missing = new GreetRequest() {
            public String getMethodName() {
                return "bye";
            }
        };
        // An unknown method fails the same way as with the annotated client.
        assertThatThrownBy(() -> new RemoteCall().call(missing)).isInstanceOf(SoaClientExecuteException.class)
                .hasStackTraceContaining("No such method bye");
    }
}
