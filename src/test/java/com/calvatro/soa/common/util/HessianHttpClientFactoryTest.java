package com.calvatro.soa.common.util;

import com.calvatro.soa.common.dto.ClientProfile;
import com.sun.net.httpserver.HttpServer;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class HessianHttpClientFactoryTest {

    private static ClientProfile profile(String app, String user, String password) {
        ClientProfile profile = new ClientProfile();
        profile.setServiceAppName(app);
        profile.setUser(user);
        profile.setPassword(password);
        profile.setReadTimeout(5000L);
        return profile;
    }

    @Test
    void pooledClientPerAppSendsHessianAndBasicAuthHeaders() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; the handler records each request's Content-Type
        // and Authorization.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                    + exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The pool is static, so this holds only if nothing earlier created a client for
            // "orders".
            assertNull(HessianHttpClientFactory.getPoolHttpClient("orders"));
            HessianHttpClientFactory.initPoolNameHttpClient(profile("orders", "a", "b"));
            HttpClient client = HessianHttpClientFactory.getPoolHttpClient("orders");
            // a later profile of the same app keeps the first client
            HessianHttpClientFactory.initPoolNameHttpClient(profile("orders", "x", "y"));
            assertSame(client, HessianHttpClientFactory.getPoolHttpClient("orders"));
            // No user or password: the request carries no Authorization header, recorded as null.
            HessianHttpClientFactory.initPoolNameHttpClient(profile("stock", null, null));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc";
            // Consuming the entity returns the connection to the pool.
            EntityUtils.consumeQuietly(client.execute(new HttpPost(url)).getEntity());
            EntityUtils.consumeQuietly(HessianHttpClientFactory.getPoolHttpClient("stock").execute(new HttpPost(url)).getEntity());
            // The orders client sends the first profile's credentials, not x/y; both clients send
            // the Hessian content type.
            assertEquals(List.of("x-application/hessian|Basic YTpi", "x-application/hessian|null"), seen);
        } finally {
            server.stop(0);
        }
    }
}
