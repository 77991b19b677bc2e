package com.calvatro.soa.example.cloud;

import com.calvatro.soa.client.annotation.SoaServiceClient;

/**
 * REST client of HelloService as registered by the example application (serviceId soa-example).
 */
@SoaServiceClient(name = "soa-example", interfaceName = "com.calvatro.soa.example.cloud.HelloService", serviceVersion = "1.0")
public interface HelloClient {

    String hello(String name);

    HelloService.Greeting greet(String name, int times);
}
