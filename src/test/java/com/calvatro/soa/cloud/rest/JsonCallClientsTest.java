/*
 * Drives several JSON call entry points, namely SoaJsonCall from the factory singleton and from a
 * factory bean, SoaBasicsClient, RestClient.call and an AOP proxy over GreetService, and compares
 * what reaches the annotation proxy. A static observer on RestClient adds one descriptive line per
 * hand-off to the handed list, which refused drains after asserting the expected exception. The
 * expected lines pin the service id, context path handling, versioned path, HTTP method,
 * signature, parameters, return type and timeout each client derives from its configuration.
 */
package com.calvatro.soa.cloud.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvatro.architecture.caddy.conjure.ConjureException;
import com.calvatro.soa.client.OSoaJsonCallFactory;
import com.calvatro.soa.client.SoaJsonCall;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.client.annotation.proxy.RestAnnotationClientProxy;
import com.calvatro.soa.client.annotation.proxy.RestClientProxy;
import com.calvatro.soa.client.business.SoaBasicsClient;
import com.calvatro.soa.client.business.SoaClientExecuteException;
import com.calvatro.soa.cloud.util.MD5Utils;
import com.calvatro.soa.common.dto.ClientProfile;
import com.calvatro.soa.common.dto.RequestConfig;
import com.calvatro.soa.common.dto.RequestService;
import com.calvatro.soa.common.exception.InvalidParamException;
import com.calvatro.soa.common.util.SoaReflectionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Each JSON call client builds its request, RestClient hands it to the proxy complete, and
 * the proxy's licence check refuses it.
 */
class JsonCallClientsTest {

    public interface GreetService {
        String hello(String name);

        List<String> names(String prefix, int count);

        String greet(String name);

        String greet(String name, int times);
    }

    private static final String SERVICE = GreetService.class.getName();

    private final List<String> handed = new ArrayList<>();

    @BeforeEach
    void observe() {
        // The observer is static on RestClient, so it is set before and cleared after each test to
        // keep records from leaking between tests.
        RestClient.observer = (request, proxy, method, config) -> handed.add(describe(request, proxy, method, config));
    }

    @AfterEach
    void stopObserving() {
        RestClient.observer = null;
    }

    private static String describe(RequestService request, RestAnnotationClientProxy proxy, Method method, AnnotationMethodConfig config) {
        // Builds one line such as "greeter /api- GreetService/1.0/hello POST
        // hello(java.lang.String) ["Bob"] -> null t=700", where + or - shows whether the context
        // path is appended and t is the timeout from the proxy's client annotation.
        return proxy.getServiceId() + " " + proxy.getContextPath() + (proxy.getAppendContextPath() ? "+" : "-") + " "
                + proxy.getInterfaceName() + "/" + proxy.getServiceVersion() + "/" + config.getPath() + " " + config.getMethod() + " "
                + SoaReflectionUtils.buildMethodSignature(method, true) + " " + Arrays.toString(request.getMethodParameters())
                + " -> " + request.getReturnType() + " t=" + proxy.getAnnotationBaseConfig().getSoaServiceClient().timeout();
    }

    /** Runs the call, which the licence check must refuse, and returns what arrived at the check. */
    private String refused(Class<? extends RuntimeException> thrown, Executable call) {
        RuntimeException e = assertThrows(thrown, call);
        // Requires the ConjureException at the root of the failure and exactly one hand-off, then
        // removes that record so the next call starts from an empty list.
        assertTrue(ExceptionUtils.getRootCause(e) instanceof ConjureException, e.toString());
        assertEquals(1, handed.size(), "one request handed to the proxy");
        return handed.remove(0);
    }

    /**
     * Shared base config: readTimeout 700 shows up as t=700 for execute, and appendContextPath
     * false as the '-' marker.
     */
    private static RequestConfig config(String serviceAppName) {
        RequestConfig config = new RequestConfig();
        config.setClientAppName("demo");
        config.setDomainName("demo");
        config.setServiceAppName(serviceAppName);
        config.setServiceVersion("1.0");
        config.setContextPath("/api");
        config.setAppendContextPath(false);
        config.setReadTimeout(700L);
        return config;
    }

    private static String md5Path(Class<?>... parameterTypes) throws NoSuchMethodException {
        // Overloaded greet is addressed by the MD5 hex of its signature instead of its name, so
        // the expected path is computed the same way here.
        return MD5Utils.md5Hex(SoaReflectionUtils.buildMethodSignature(GreetService.class.getMethod("greet", parameterTypes), true));
    }

    @Test
    void soaJsonCallExecuteAndCallCarryParametersAndNames() throws Exception {
        SoaJsonCall call = OSoaJsonCallFactory.getInstance().createSoaJsonCall(config("greeter"));

        // execute takes the qualified service.method name and JSON-text arguments, which arrive
        // unparsed as ["Bob"]; no return type is given, so it shows as null.
        assertEquals("greeter /api- GreetService/1.0/hello POST hello(java.lang.String) [\"Bob\"] -> null t=700",
                refused(RuntimeException.class, () -> call.execute(SERVICE + ".hello", new String[]{"\"Bob\""})));
        // The explicit app name replaces greeter, and this path reports t=0 rather than 700.
        assertEquals("names-app /api- GreetService/1.0/names POST names(java.lang.String,int) [\"a\", 3] -> null t=0",
                refused(RuntimeException.class, () -> call.call("names-app", SERVICE, "names", new String[]{"\"a\"", "3"})));

        // the factory keeps one call per config: another version is another config
        RequestConfig version2 = config("greeter");
        version2.setServiceVersion("2.0");
        assertNotEquals(config("greeter"), version2);
    }

    @Test
    void factoryBeanCallCarriesObjectsAndReturnType() throws Exception {
        OSoaJsonCallFactory factory = new OSoaJsonCallFactory();
        RequestConfig config = config("factory-app");
        config.setMethod(RequestMethod.PUT);
        factory.setRequestConfig(config);
        factory.afterPropertiesSet();
        SoaJsonCall call = (SoaJsonCall) factory.getObject();

        // Object arguments arrive as objects, shown as [Ann] without quotes, and the per-call
        // timeout 500 replaces the config's 700.
        assertEquals("factory-app /api- GreetService/1.0/hello PUT hello(java.lang.String) [Ann] -> class java.lang.String t=500",
                refused(RuntimeException.class, () -> call.call(SERVICE, "hello", new Object[]{"Ann"}, String.class, 500)));

        OSoaJsonCallFactory clientNamed = new OSoaJsonCallFactory();
        RequestConfig bad = config("factory-app");
        // Changing only clientAppName to demoClient is enough for afterPropertiesSet to throw
        // InvalidParamException.
        bad.setClientAppName("demoClient");
        clientNamed.setRequestConfig(bad);
        assertThrows(InvalidParamException.class, clientNamed::afterPropertiesSet);
    }

    @Test
    void soaBasicsClientClassCallPassesReturnType() {
        RequestConfig config = config("basics-app");
        // The explicit timeout 900, not readTimeout 700, is the t reported, and the Class return
        // type shows as interface java.util.List.
        config.setTimeout(900L);
        SoaBasicsClient client = new SoaBasicsClient(config);

        assertEquals("basics-app /api- GreetService/1.0/names POST names(java.lang.String,int) [\"a\", 3] -> interface java.util.List t=900",
                refused(SoaClientExecuteException.class, () -> client.call(SERVICE, "names", new Object[]{"a", 3}, List.class)));
    }

    @Test
    void restClientPicksOverloadBySignatureWithExportPath() throws Exception {
        RequestService request = new RequestService();
        request.setServiceId("greet-app");
        request.setServiceName(SERVICE);
        // A full signature as the method name selects the (String, int) overload of greet, and its
        // export path is the MD5 of that signature.
        request.setMethodName(SoaReflectionUtils.buildMethodSignature(GreetService.class.getMethod("greet", String.class, int.class)));
        request.setMethodParameters(new Object[]{"Bob", 2});
        request.setServiceVersion("2.0");
        request.setContextPath("/ctx");
        request.setTimeout(300);
        request.setReturnType(String.class);

        assertEquals("greet-app /ctx+ GreetService/2.0/" + md5Path(String.class, int.class) + " POST greet(java.lang.String,int) [Bob, 2] -> class java.lang.String t=300",
                refused(RuntimeException.class, () -> RestClient.call(request)));

        request.setMethodName("greet(java.lang.String)");
        request.setMethodParameters(new Object[]{"Bob"});
        // Turning appendContextPath off flips the marker to '-', and GET replaces the default
        // POST.
        request.setAppendContextPath(false);
        request.setMethod(RequestMethod.GET);
        assertEquals("greet-app /ctx- GreetService/2.0/" + md5Path(String.class) + " GET greet(java.lang.String) [Bob] -> class java.lang.String t=300",
                refused(RuntimeException.class, () -> RestClient.call(request)));

        request.setMethodName("farewell");
        // A name matching no method of the interface fails before any hand-off, with that name in
        // the message.
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> RestClient.call(request));
        assertTrue(unknown.getMessage().contains("farewell"), unknown.getMessage());
        assertTrue(handed.isEmpty(), "nothing handed on for an unknown method");
    }

    @Test
    void restClientProxyCallArrivesWithProfileAndOverloadPath() throws Exception {
        ClientProfile profile = new ClientProfile();
        profile.setServiceAppName("proxy-app");
        profile.setServiceVersion("3.0");
        profile.setContextPath("/p");
        profile.setTimeout(400L);
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setInterfaces(GreetService.class);
        // RestClientProxy as AOP advice turns each interface call into a request built from the
        // profile: app proxy-app, version 3.0, context /p and timeout 400.
        proxyFactory.addAdvice(new RestClientProxy(profile, GreetService.class));
        GreetService service = (GreetService) proxyFactory.getProxy();

        assertEquals("proxy-app /p+ GreetService/3.0/" + md5Path(String.class, int.class) + " POST greet(java.lang.String,int) [Bob, 2] -> class java.lang.String t=400",
                refused(RuntimeException.class, () -> service.greet("Bob", 2)));
        // The proxy passes the method's generic return type, so List<String> appears in full,
        // unlike the raw List class given to SoaBasicsClient.
        assertEquals("proxy-app /p+ GreetService/3.0/names POST names(java.lang.String,int) [a, 3] -> java.util.List<java.lang.String> t=400",
                refused(RuntimeException.class, () -> service.names("a", 3)));
    }
}
