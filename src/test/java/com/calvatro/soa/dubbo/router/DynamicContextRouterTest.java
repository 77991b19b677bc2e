/*
 * Checks the router made by DynamicContextRouterFactory, which filters providers by the gray group
 * in the thread's OdySession. The router must be a runtime one, so Dubbo applies it on each
 * invocation. On a thread not marked as an RPC request thread, it keeps all providers even when a
 * group is set. On a request thread, it keeps the providers whose odyGrayGroup URL parameter
 * matches the session group and copies that group into the invocation's grayGroup attachment. When
 * no group is set, or no provider carries the group, it falls back to the providers without one.
 */
package com.calvatro.soa.dubbo.router;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.calvatro.architecture.caddy.trace.session.OdySession;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DynamicContextRouterTest {

    /**
     * Builds a mock provider that answers getUrl with the given URL; its gray group, if any, sits
     * in the odyGrayGroup query parameter.
     */
    private static Invoker<Object> invoker(String url) {
        Invoker<Object> invoker = mock(Invoker.class);
        when(invoker.getUrl()).thenReturn(URL.valueOf(url));
        return invoker;
    }

    /**
     * The session is thread-local, so it is removed after each test; otherwise marks and the group
     * would leak into later tests on the same thread.
     */
    @AfterEach
    void clearSession() {
        OdySession.remove();
    }

    @Test
    void routesByTheSessionGrayGroupOnlyOnRequestThreads() {
        Invoker<Object> normal = invoker("dubbo://127.0.0.1:20881/a.Svc");
        Invoker<Object> blue = invoker("dubbo://127.0.0.1:20882/a.Svc?odyGrayGroup=blue");
        List<Invoker<Object>> all = Arrays.asList(normal, blue);
        DynamicContextRouter router = (DynamicContextRouter) new DynamicContextRouterFactory().getRouter(URL.valueOf("consumer://127.0.0.1/a.Svc"));
        URL consumer = URL.valueOf("consumer://127.0.0.1/a.Svc");
        assertThat(router.getUrl().getParameter("runtime", false)).isTrue();

        // a registry notification thread keeps every provider
        OdySession.setGrayGroup("blue");
        assertThat(router.route(all, consumer, new RpcInvocation("hello", new Class<?>[0], new Object[0]))).containsExactly(normal, blue);

        // Removing the session clears the gray group too, so this request thread has no group and
        // only the provider without one remains.
        OdySession.remove();
        OdySession.markRpcRequestThread();
        assertThat(router.route(all, consumer, new RpcInvocation("hello", new Class<?>[0], new Object[0]))).containsExactly(normal);

        OdySession.setGrayGroup("blue");
        RpcInvocation invocation = new RpcInvocation("hello", new Class<?>[0], new Object[0]);
        assertThat(router.route(all, consumer, invocation)).containsExactly(blue);
        // The chosen group is also written to the invocation as its grayGroup attachment.
        assertThat(invocation.getAttachment("grayGroup")).isEqualTo("blue");

        // a group no provider carries falls back to the normal providers
        OdySession.setGrayGroup("red");
        assertThat(router.route(all, consumer, new RpcInvocation("hello", new Class<?>[0], new Object[0]))).containsExactly(normal);
    }
}
