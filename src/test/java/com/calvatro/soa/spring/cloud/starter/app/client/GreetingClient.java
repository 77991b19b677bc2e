/*
 * Declares the SOA client for version 1.0 of the greeting service, under the bean name
 * greetingClient. The two-argument hello gets its own 5000 ms timeout and names its first
 * parameter through both annotations. It declares no greet method, and helloOrNobody answers
 * nobody for a null name and otherwise delegates to hello.
 */
package com.calvatro.soa.spring.cloud.starter.app.client;

import com.calvatro.soa.client.annotation.SoaMethodClient;
import com.calvatro.soa.client.annotation.SoaMethodParam;
import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.spring.cloud.starter.app.CloudTestApp.Greeting;

import java.util.List;

import org.springframework.web.bind.annotation.RequestParam;

/**
 * Alone in its package, as an application's clients usually are: CloudTestApp scans this package.
 */
@SoaServiceClient(name = "soa-cloud-test", interfaceName = "GreetingService", serviceVersion = "1.0", beanNames = "greetingClient")
public interface GreetingClient {
    String hello(String name);

    @SoaMethodClient(timeout = 5000)
    List<Greeting> hello(@SoaMethodParam("who") @RequestParam("n") String name, int times);

    String fail(String reason);

    default String helloOrNobody(String name) {
        return name == null ? "nobody" : hello(name);
    }
}
