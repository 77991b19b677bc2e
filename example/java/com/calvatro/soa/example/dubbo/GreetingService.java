package com.calvatro.soa.example.dubbo;

import java.io.Serializable;

/**
 * The Dubbo service of the example: exported by DubboExample, called through GreetingClient.
 */
public interface GreetingService {

    String hello(String name);

    Greeting greet(Greeting request);

    class Greeting implements Serializable {
        public String name;
        public String text;
        public String servedBy;

        @Override
        public String toString() {
            return "Greeting{name=" + name + ", text=" + text + ", servedBy=" + servedBy + "}";
        }
    }
}
