package com.calvatro.soa.example.dubbo;

import com.calvatro.soa.client.annotation.SoaServiceClient;

/**
 * Annotated Dubbo client of GreetingService: one proxy bean per version. bye does not exist on
 * the provider.
 */
@SoaServiceClient(name = "greeting", interfaceName = "com.calvatro.soa.example.dubbo.GreetingService",
        useRest = false, useDubbo = true, timeout = 3000,
        serviceVersion = {"1.0", "2.0"}, beanNames = {"greetingClient", "greetingClientV2"})
public interface GreetingClient {

    String hello(String name);

    GreetingService.Greeting greet(GreetingService.Greeting request);

    String bye(String name);
}
