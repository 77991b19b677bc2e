package com.calvatro.soa.example;

import com.calvatro.soa.client.OSoaJsonCallFactory;
import com.calvatro.soa.client.SoaJsonCall;
import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.client.annotation.config.SoaJsonCallGlobalConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.client.annotation.data.AnnotationProxyConfig;
import com.calvatro.soa.client.annotation.proxy.RestClientProxy;
import com.calvatro.soa.client.business.SoaBasicsClient;
import com.calvatro.soa.client.util.TypeUtils;
import com.calvatro.soa.cloud.rest.RestClient;
import com.calvatro.soa.common.dto.ClientProfile;
import com.calvatro.soa.common.dto.RequestConfig;
import com.calvatro.soa.common.dto.RequestService;
import com.calvatro.soa.common.util.SoaReflectionUtils;
import com.calvatro.soa.example.cloud.HelloService;
import com.calvatro.soa.microservice.MicroserviceProvider;

import io.leangen.geantyref.TypeFactory;

import java.lang.reflect.Method;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.aop.framework.ProxyFactory;

/**
 * The JSON call clients build their requests and send them through RestClient, where the
 * REST proxy's licence check refuses them.
 */
public class JsonCallExample {

    public interface GreetService {
        String hello(String name);

        List<String> names(String prefix, int count);

        String greet(String name);

        String greet(String name, int times);
    }

    private static final String SERVICE = GreetService.class.getName();

    public static void run(String zkConnect) throws Exception {
        System.out.println("== JSON call clients");
        RequestConfig config = new RequestConfig();
        config.setClientAppName("json-demo");
        config.setDomainName("demo");
        config.setServiceAppName("greeter");
        config.setServiceVersion("1.0");
        config.setContextPath("/api");
        config.setZkConnectStr(zkConnect);

        SoaJsonCall call = OSoaJsonCallFactory.getInstance().createSoaJsonCall(config);
        System.out.println("OSoaJsonCallFactory built a SoaJsonCall for service app greeter, version 1.0, context path /api");
        send("SoaJsonCall.execute(\"" + GreetService.class.getSimpleName() + ".hello\", [\"Bob\"])",
                () -> call.execute(SERVICE + ".hello", new String[]{"\"Bob\""}));
        send("SoaJsonCall.call(\"names-app\", GreetService, \"names\", [\"a\", 3])",
                () -> call.call("names-app", SERVICE, "names", new String[]{"\"a\"", "3"}));
        RequestService request = new RequestService(SERVICE, "greet(java.lang.String,int)", new String[]{"\"Bob\"", "2"}, 500);
        send("SoaJsonCall.call(RequestService greet(java.lang.String,int))", () -> call.call(request));
        System.out.println("  the request as sent: " + describe(request));

        SoaBasicsClient client = new SoaBasicsClient(config) {
            @Override
            protected void beforeExecution(String serviceName, String methodName, Object[] param) {
                System.out.println("  SoaBasicsClient sends " + methodName + Arrays.toString(param));
            }
        };
        send("SoaBasicsClient.call(GreetService, \"names\", [\"a\", 3], List.class)",
                () -> client.call(SERVICE, "names", new Object[]{"a", 3}, List.class));

        RequestService direct = new RequestService();
        direct.setServiceId("greeter");
        direct.setServiceName(SERVICE);
        direct.setMethodName("greet(java.lang.String)");
        direct.setMethodParameters(new Object[]{"Ann"});
        direct.setReturnType(String.class);
        direct.setServiceVersion("2.0");
        direct.setContextPath("/ctx");
        send("RestClient.call(" + describe(direct) + ")", () -> RestClient.call(direct));

        ClientProfile profile = new ClientProfile();
        profile.setServiceAppName("greeter");
        profile.setServiceVersion("3.0");
        profile.setContextPath("/p");
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setInterfaces(GreetService.class);
        proxyFactory.addAdvice((MethodInterceptor) invocation -> {
            System.out.println("  proxy call " + invocation.getMethod().getName() + Arrays.toString(invocation.getArguments()));
            return invocation.proceed();
        });
        proxyFactory.addAdvice(new RestClientProxy(profile, GreetService.class));
        GreetService service = (GreetService) proxyFactory.getProxy();
        send("RestClientProxy for greeter 3.0 under /p: service.greet(\"Bob\", 2)", () -> service.greet("Bob", 2));

        // Behind the check: the request RestClient builds for the running export, sent by the
        // Microservice itself (RestClient's proxy config and method config for the same method)
        RequestService hello = new RequestService();
        hello.setServiceId(CloudExample.SERVICE_ID);
        hello.setServiceName(HelloService.class.getName());
        hello.setMethodName("hello");
        hello.setServiceVersion("1.0");
        hello.setMethodParameters(new Object[]{"Dee"});
        hello.setReturnType(String.class);
        send("RestClient.call(" + describe(hello) + ")", () -> RestClient.call(hello));
        Method method = HelloService.class.getMethod("hello", String.class);
        AnnotationProxyConfig proxyConfig = new AnnotationProxyConfig(TypeFactory.annotation(SoaServiceClient.class,
                Collections.singletonMap("name", hello.getServiceId())), HelloService.class, new SoaJsonCallGlobalConfig());
        AnnotationMethodConfig methodConfig = proxyConfig.getSpecialMethodConfig().get(SoaReflectionUtils.buildMethodSignature(method));
        send("behind the check, Microservice.invoke with the same request", () -> MicroserviceProvider.getMicroservice().invoke(
                hello.getServiceId(), TypeUtils.simpleType(hello.getServiceName()), hello.getServiceVersion(), method,
                hello.getMethodParameters(), hello.getReturnType(), methodConfig, null, hello.getMethod(), proxyConfig));
    }

    private static String describe(RequestService request) {
        return "serviceId=" + request.getServiceId() + " service=" + request.getServiceName() + " method=" + request.getMethodName()
                + " params=" + Arrays.toString(request.getMethodParameters()) + " version=" + request.getServiceVersion()
                + " contextPath=" + request.getContextPath() + " append=" + request.isAppendContextPath() + " http=" + request.getMethod();
    }

    private static void send(String what, Callable<?> call) {
        System.out.println(what);
        try {
            System.out.println("  returned " + call.call());
        } catch (Exception e) {
            Throwable root = ExceptionUtils.getRootCause(e);
            System.out.println("  refused: " + root.getClass().getSimpleName() + ": " + root.getMessage());
        }
    }
}
