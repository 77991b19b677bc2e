/*
 * Service exported over REST and called by CloudExample through HelloClient.
 */
package com.calvatro.soa.example.cloud;

import com.calvatro.soa.annotation.SoaServiceRegister;

/**
 * Exported under /cloud/HelloService/1.0/{method}.
 */
@SoaServiceRegister(interfaceClass = HelloService.class, version = "1.0")
public class HelloServiceImpl implements HelloService {

    @Override
    public String hello(String name) {
        return "hello " + name;
    }

    @Override
    public Greeting greet(String name, int times) {
        Greeting greeting = new Greeting();
        // greet("Ann", 2) gives "hello Ann! hello Ann!"; 0 gives empty text, and nCopies throws on
        // a negative count.
        greeting.setText(String.join(" ", java.util.Collections.nCopies(times, "hello " + name + "!")));
        greeting.setTimes(times);
        return greeting;
    }
}
