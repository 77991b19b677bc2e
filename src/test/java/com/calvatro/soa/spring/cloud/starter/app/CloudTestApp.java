/*
 * Spring Boot test application that exports GreetingService through SoaServiceRegister and enables
 * the SOA clients found in GreetingClient's package. The exported implementation spreads its
 * methods over two classes. The two-argument hello is inherited from an abstract base, while the
 * other methods and a call counter sit on the registered class. The base fills each greeting's
 * caller from the thread's SystemContext, so tests can see which context reached the server. fail
 * always throws, which gives tests a remote error.
 */
package com.calvatro.soa.spring.cloud.starter.app;

import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.soa.annotation.SoaServiceRegister;
import com.calvatro.soa.spring.cloud.starter.annotation.EnableSoaServiceClients;
import com.calvatro.soa.spring.cloud.starter.app.client.GreetingClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Import;

/**
 * Boot application shared by the cloud tests: exports GreetingService, gets GreetingClient (scanned from its own package) as a bean.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableSoaServiceClients(basePackageClasses = GreetingClient.class)
@Import(CloudTestApp.GreetingServiceImpl.class)
public class CloudTestApp {

    /**
     * Overloads hello by parameter count; greet takes a Locale as well as a String and an int.
     */
    public interface GreetingService {
        String hello(String name);

        List<Greeting> hello(String name, int times);

        String fail(String reason);

        String greet(String name, Locale locale, int times);
    }

    /**
     * Plain public fields; caller stays null when the serving thread had no context map or no
     * caller key.
     */
    public static class Greeting {
        public String text;
        public String caller;
    }

    /**
     * Declares the two-parameter hello, so that mapped method's declaring class has no SoaServiceRegister.
     */
    public abstract static class BaseGreetingService implements GreetingService {
        @Override
        public List<Greeting> hello(String name, int times) {
            List<Greeting> greetings = new ArrayList<>();
            // Example: hello("ann", 2) returns the texts "hello ann #0" and "hello ann #1"; a
            // times value of 0 or less gives an empty list.
            for (int i = 0; i < times; i++) {
                Greeting greeting = new Greeting();
                greeting.text = "hello " + name + " #" + i;
                greeting.caller = SystemContext.getContextMap() == null ? null : SystemContext.getContextMap().get("caller");
                greetings.add(greeting);
            }
            return greetings;
        }
    }

    @SoaServiceRegister(interfaceClass = GreetingService.class, version = "1.0")
    public static class GreetingServiceImpl extends BaseGreetingService {
        /**
         * Counts only calls to the one-argument hello; it is static and never reset here, so tests
         * sharing the JVM see a running total.
         */
        public static final AtomicInteger CALLS = new AtomicInteger();

        @Override
        public String hello(String name) {
            CALLS.incrementAndGet();
            return "hello " + name;
        }

        @Override
        public String fail(String reason) {
            throw new IllegalStateException(reason);
        }

        @Override
        public String greet(String name, Locale locale, int times) {
            // Example: greet("bo", Locale.FRANCE, 3) gives "bo x3 fr_FR" through Locale's
            // toString.
            return name + " x" + times + " " + locale;
        }
    }
}
