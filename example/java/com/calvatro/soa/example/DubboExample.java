/*
 * Exports GreetingService providers over Dubbo into the given ZooKeeper and calls them in several
 * ways. run pins Dubbo's cached local address to loopback and sets the registry system properties,
 * then runParts exports a 1.0 provider and builds a Spring context whose
 * SoaAnnotationProxyClientProvider creates GreetingClient proxies. With those it makes plain
 * calls, a generic JSON call, a RemoteCall, a call to a method the provider lacks, a gray-group
 * call after a second provider joins, and a 2.0 call on the odydubbo protocol. Every provider goes
 * through export, and ProtocolConfig.destroyAll in run's finally tears the exports down even when
 * a step throws.
 */
package com.calvatro.soa.example;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.soa.annotation.SoaServiceRegister;
import com.calvatro.soa.client.annotation.provider.SoaAnnotationProxyClientProvider;
import com.calvatro.soa.client.business.SoaTypeReference;
import com.calvatro.soa.client.business.SoaTypeReferenceMetadata;
import com.calvatro.soa.client.business.SoaVersionMetadata;
import com.calvatro.soa.client.util.DubboConfigUtil;
import com.calvatro.soa.common.dto.ServiceProfile;
import com.calvatro.soa.common.spring.SoaSpringPostProcessor;
import com.calvatro.soa.dubbo.client.business.util.RemoteCall;
import com.calvatro.soa.example.dubbo.GreetingClient;
import com.calvatro.soa.example.dubbo.GreetingService;
import com.calvatro.soa.example.dubbo.GreetingService.Greeting;
import com.calvatro.soa.extend.dubbo.service.register.Soa2DubboServiceRegister;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.support.GenericApplicationContext;

/**
 * Dubbo: export through Soa2DubboServiceRegister, annotated Dubbo clients, gray routing, generic
 * JSON calls, the odydubbo protocol and RemoteCall, with the in-process ZooKeeper as registry.
 */
public class DubboExample {

    /**
     * Provider of GreetingService; servedBy tells the callers which instance answered.
     */
    @SoaServiceRegister(interfaceClass = GreetingService.class, version = "1.0")
    public static class GreetingServiceImpl implements GreetingService {
        private final String servedBy;

        public GreetingServiceImpl(String servedBy) {
            this.servedBy = servedBy;
        }

        /**
         * The reply carries servedBy, the thread's gray group and its context map, so the caller
         * sees which provider answered and what travelled with the call.
         */
        @Override
        public String hello(String name) {
            // GrayFilter and ContextFilter put the caller's gray group and context on this thread.
            return "hello " + name + " from " + servedBy + " (gray group " + OdySession.getGrayGroup()
                    + ", context " + SystemContext.getContextMap() + ")";
        }

        @Override
        public Greeting greet(Greeting request) {
            // Builds a new Greeting and leaves the request as it is; only name is copied from it.
            Greeting greeting = new Greeting();
            greeting.name = request.name;
            greeting.text = "nice to meet you, " + request.name;
            greeting.servedBy = servedBy;
            return greeting;
        }
    }

    /**
     * Same behaviour as version 1.0; only the annotation differs, and export reads its version 2.0
     * to register the bean under it.
     */
    @SoaServiceRegister(interfaceClass = GreetingService.class, version = "2.0")
    public static class GreetingServiceV2 extends GreetingServiceImpl {
        public GreetingServiceV2(String servedBy) {
            super(servedBy);
        }
    }

    /**
     * A RemoteCall request: it names service, method and version, is itself the argument, and
     * says how to read the result.
     */
    public static class GreetRequest implements SoaTypeReferenceMetadata, SoaVersionMetadata {
        public String name;

        GreetRequest(String name) {
            this.name = name;
        }

        /**
         * Full interface name, method and version match the 1.0 export of GreetingService.greet.
         */
        public String getServiceName() {
            return GreetingService.class.getName();
        }

        public String getMethodName() {
            return "greet";
        }

        public String getVersion() {
            return "1.0";
        }

        /**
         * The anonymous subclass keeps Greeting as its type argument at runtime, where erasure
         * would otherwise lose it.
         */
        public SoaTypeReference getSoaTypeReference() {
            return new SoaTypeReference<Greeting>() {
            };
        }
    }

    public static void run(String zkConnect) throws Exception {
        System.out.println("== Dubbo ==");
        // Dubbo 2.6.5 registers a provider under the machine's first non-loopback address, never a
        // loopback one: pin its cached local address so every call stays on 127.0.0.1.
        Field localAddress = NetUtils.class.getDeclaredField("LOCAL_ADDRESS");
        localAddress.setAccessible(true);
        // The field is static, so the target passed to set is null.
        localAddress.set(null, InetAddress.getLoopbackAddress());
        // Turns off Dubbo's QoS command server for the providers and clients started here.
        System.setProperty("dubbo.application.qos.enable", "false");
        // Read by Soa2DubboServiceRegister (provider settings) and RemoteCall (client settings).
        System.setProperty("dubbo.registry.address", zkConnect);
        // Provider and client settings both read these: a zookeeper registry reached through the
        // zkclient library.
        System.setProperty("dubbo.registry.protocol", "zookeeper");
        System.setProperty("dubbo.registry.client", "zkclient");

        try {
            runParts(zkConnect);
        } finally {
            // Unregisters and closes the registries while ZooKeeper still runs.
            ProtocolConfig.destroyAll();
        }
    }

    private static void runParts(String zkConnect) throws Exception {
        // Null confs leave the register to use its own defaults.
        export(new GreetingServiceImpl("normal provider"), null);
        System.out.println("exported GreetingService 1.0 through Soa2DubboServiceRegister on the dubbo protocol");

        // Clients: a plain Spring context with the Dubbo configs and the SOA client provider.
        GenericApplicationContext context = new GenericApplicationContext();
        // SoaSpringPostProcessor's effect shows later in the ApplicationConfig parameters printed
        // below.
        context.registerBean("soaSpringPostProcessor", SoaSpringPostProcessor.class);
        context.registerBean("dubboApplication", ApplicationConfig.class,
                bd -> bd.getPropertyValues().add("name", "dubbo-example-client"));
        // The client registry points at the same ZooKeeper the providers register in.
        context.registerBean("dubboRegistry", RegistryConfig.class,
                bd -> bd.getPropertyValues().add("protocol", "zookeeper").add("address", zkConnect));
        context.registerBean("soaAnnotationProxyClientProvider", SoaAnnotationProxyClientProvider.class,
                bd -> bd.getPropertyValues().add("baseScanPath", GreetingClient.class.getPackage().getName()));
        // Refresh creates the proxies; GreetingClient's serviceVersion and beanNames give two
        // beans, greetingClient for 1.0 and greetingClientV2 for 2.0.
        context.refresh();
        System.out.println("SoaSpringPostProcessor set the application parameters to "
                + context.getBean(ApplicationConfig.class).getParameters());
        // Looked up by name because two beans share the type, so a lookup by type alone would be
        // ambiguous.
        GreetingClient client = context.getBean("greetingClient", GreetingClient.class);
        System.out.println("client hello -> " + client.hello("dubbo"));
        Greeting request = new Greeting();
        request.name = "Ann";
        System.out.println("client greet -> " + client.greet(request));

        // A generic reference that calls by method name and plain arguments, without the
        // GreetingService class on the call.
        ReferenceConfig<GenericService> reference = new ReferenceConfig<>();
        reference.setApplication(DubboConfigUtil.createApplicationConfig("dubbo-example-generic"));
        reference.setRegistry(DubboConfigUtil.modifyRegistryConfig(new RegistryConfig(), zkConnect, null));
        reference.setInterface(GreetingService.class.getName());
        // Targets version 1.0 with a 3000 ms timeout.
        DubboConfigUtil.modifyReferenceConfig(reference, "1.0", 3000, true);
        // Try-with-resources closes the scope after the call, so the generic mark does not stay on
        // this thread.
        try (OdySession.Scope scope = OdySession.newScope()) {
            // The mark makes ContextFilter send genericRpcThread, so ody-generic takes JSON in and out.
            OdySession.markGenricRpcRequestThread();
            // Parameter types are null and the single argument is the request as a JSON string.
            System.out.println("generic JSON greet {\"name\":\"Bo\"} -> "
                    + reference.get().$invoke("greet", null, new Object[]{"{\"name\":\"Bo\"}"}));
        }

        // RemoteCall reads service, method and version from GreetRequest and types the result
        // through its type reference, so it returns a Greeting.
        Greeting remote = new RemoteCall().call(new GreetRequest("Cy"));
        System.out.println("RemoteCall greet -> " + remote);

        // bye exists only on the client interface, so the call throws; the handler reads
        // e.getCause(), so the exception needs a cause.
        try {
            client.bye("dubbo");
        } catch (Exception e) {
            // The provider's error comes back as text inside the RpcException's message.
            String cause = Arrays.stream(e.getCause().getMessage().split("\n"))
                    .filter(line -> line.contains("NoSuchMethodException")).findFirst().orElse(e.getCause().getMessage());
            // Only the first line naming NoSuchMethodException is printed; without such a line the
            // whole cause message is used.
            System.out.println("client bye (no such method on the provider) -> " + e.getMessage() + ", " + cause);
        }

        // A second provider that registers with gray group blue (GrayUtil reads the grayGroup setting).
        System.setProperty("grayGroup", "blue");
        // grayGroup is set only around this call and cleared straight after, so it does not reach
        // the configs built later.
        ApplicationConfig grayApplication = DubboConfigUtil.modifyApplicationConfig(new ApplicationConfig("dubbo-example-gray"), true);
        System.clearProperty("grayGroup");
        Map<String, Object> confs = new HashMap<>();
        confs.put("applicationConfig", grayApplication);
        // A fresh free port, so the second provider does not clash with the port of the first.
        confs.put("protocolConfig", Collections.singletonList(new ProtocolConfig("dubbo", NetUtils.getAvailablePort())));
        export(new GreetingServiceImpl("gray provider"), confs);
        System.out.println("exported a gray GreetingService 1.0 with parameters " + grayApplication.getParameters());
        // Gives the client time to learn about the new provider from ZooKeeper before calling.
        Thread.sleep(500);
        // As CloudContextInterceptor marks a request thread and takes its gray group.
        OdySession.markRpcRequestThread();
        System.out.println("request thread, no gray group: hello -> " + client.hello("web"));
        // With group blue set, the reply's servedBy shows which provider took the call; the user
        // entry travels as context.
        OdySession.setGrayGroup("blue");
        SystemContext.setContextMap(Collections.singletonMap("user", "alice"));
        System.out.println("request thread, gray group blue: hello -> " + client.hello("web"));
        // Clears the session and context, so later calls from this thread carry neither.
        OdySession.remove();
        SystemContext.clean();

        // Only protocolConfig is overridden, on the odydubbo protocol with its own free port.
        confs = Collections.singletonMap("protocolConfig",
                Collections.singletonList(new ProtocolConfig("odydubbo", NetUtils.getAvailablePort())));
        export(new GreetingServiceV2("odydubbo provider"), confs);
        Thread.sleep(500);
        // greetingClientV2 targets version 2.0, which only the odydubbo provider exports.
        System.out.println("exported GreetingService 2.0 on the odydubbo protocol; client 2.0 hello -> "
                + context.getBean("greetingClientV2", GreetingClient.class).hello("ody"));
        // Closes the client beans; the providers are torn down by run's finally.
        context.close();
    }

    /**
     * Exports a @SoaServiceRegister bean under its interface and version.
     */
    private static void export(Object bean, Map<String, Object> confs) {
        // The bean's runtime class must carry SoaServiceRegister, or register is null and the next
        // lines throw.
        SoaServiceRegister register = bean.getClass().getAnnotation(SoaServiceRegister.class);
        ServiceProfile profile = new ServiceProfile();
        profile.setServiceAppName("dubbo-example");
        profile.setServiceVersion(register.version());
        // Registers the bean under its interface name; confs may override the application and
        // protocol configs, and null leaves the defaults.
        Soa2DubboServiceRegister.getInstances(profile).register(bean, register.interfaceClass().getName(), profile, confs);
    }
}
