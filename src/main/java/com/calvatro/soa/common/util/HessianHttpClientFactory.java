/*
 * Builds and caches one pooled Apache HttpClient per pool name, set up for Hessian calls with
 * shared timeouts and default headers. initPoolNameHttpClient passes a ClientProfile's service app
 * name, credentials and read timeout to the private builder, and the builder stores the result in
 * a concurrent map. getPoolHttpClient only looks a client up in that map, so it returns null for a
 * name until that init has run. Creation uses a check, then a static lock, then a second check, so
 * concurrent inits for one name put at most one client.
 */
package com.calvatro.soa.common.util;

import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.dto.ClientProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;

public class HessianHttpClientFactory {

    private static int connection_time_out = 600 * 1000;

    /**
     * Guards client creation only; lookups in the concurrent map never take it.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Holds whichever client was built last; callers reach clients through poolHttpClientMap by
     * name, not through this field.
     */
    private static HttpClient client;

    private final static int DEFAULT_MAX_CONN_PER_ROUTE = 30;
    /**
     * Lifetimes in seconds: any pooled connection is dropped 60 seconds after it opened, and an
     * idle one after 90 seconds.
     */
    private final static long CONN_TIME_TO_LIVE = 60;
    private final static Long MAX_IDLE_TIME = 90L;

    /**
     * Map<PoolName/ServiceAppName,   PoolHttpClient>
     */
    private static Map<String, HttpClient> poolHttpClientMap = new ConcurrentHashMap<String, HttpClient>();

    /**
     * Plain map read with no creation, so an unknown or not yet initialised pool name gives null.
     */
    public static HttpClient getPoolHttpClient(String poolName) {
        return poolHttpClientMap.get(poolName);
    }

    private static void initPoolHttpClient(String poolName, String user, String password, String basicAuth, int readTimeout) {
        // Fast path without the lock; the map is concurrent, so this read is safe to race with a
        // put.
        if (poolHttpClientMap.containsKey(poolName)) {
            return;
        }
        try {
            lock.lock();
            // Re-checks under the lock, because another thread may have built the client between
            // the first check and lock().
            if (poolHttpClientMap.containsKey(poolName)) {
                return;
            }
            ProperitesContainer pc = ProperitesContainer.client();
            // The same pool.maxSize value (default 300) caps both the total and each route, so a
            // single service host can use the whole pool.
            int maxSize = pc.getIntProperty("pool.maxSize", 300);
            HttpClientBuilder httpClientBuilder = HttpClients.custom();
            //连接池最大连接数
            httpClientBuilder.setMaxConnTotal(maxSize);
            //每个路由的最大连接数
            httpClientBuilder.setMaxConnPerRoute(maxSize);

            SocketConfig.Builder socketConfigBuilder = SocketConfig.custom();
            socketConfigBuilder.setSoKeepAlive(true);
            socketConfigBuilder.setTcpNoDelay(true);
            socketConfigBuilder.setSndBufSize(1048576);//1024*1024
            // readTimeout is in milliseconds and is reused below as connect, socket and pool-lease
            // timeout; as in HttpClient generally, 0 means wait forever.
            socketConfigBuilder.setSoTimeout(readTimeout);
            httpClientBuilder.setDefaultSocketConfig(socketConfigBuilder.build());

            RequestConfig.Builder requestConfig = RequestConfig.custom();
            requestConfig.setConnectionRequestTimeout(readTimeout);
            requestConfig.setConnectTimeout(readTimeout);
            requestConfig.setSocketTimeout(readTimeout);
            httpClientBuilder.setDefaultRequestConfig(requestConfig.build());

            // 禁用内容压缩
            httpClientBuilder.disableContentCompression();
            // 禁用连接状态
            httpClientBuilder.disableConnectionState();
            // 禁用 Authentication 缓存
            httpClientBuilder.disableAuthCaching();
            // 禁用 Cookie Management
            httpClientBuilder.disableCookieManagement();
            // 禁用自动重试
            httpClientBuilder.disableAutomaticRetries();
            //设置连接生存周期
            httpClientBuilder.setConnectionTimeToLive(CONN_TIME_TO_LIVE, TimeUnit.SECONDS);
            //设置保持连接的策略
            httpClientBuilder.setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE);
            //添加定时回收任务，回收过期的连接
            httpClientBuilder.evictExpiredConnections();
            //添加定时回收任务，回收空闲的连接。
            httpClientBuilder.evictIdleConnections(MAX_IDLE_TIME, TimeUnit.SECONDS);
            //设置默认的Header
            List<Header> headers = new ArrayList<Header>();
            // Every request from this client carries the Hessian content type unless a request
            // sets its own.
            headers.add(new BasicHeader("Content-Type", "x-application/hessian"));
            try {
                // A ready-made basicAuth value wins; otherwise both user and password are needed.
                // For user "a" and password "b" the header is "Basic YTpi". initPoolNameHttpClient
                // always passes null here.
                if (basicAuth != null) {
                    headers.add(new BasicHeader("Authorization", basicAuth));
                } else if (user != null && password != null) {
                    String _basicAuth = "Basic " + new String(Base64.encodeBase64((user + ":" + password).getBytes()));
                    headers.add(new BasicHeader("Authorization", _basicAuth));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            httpClientBuilder.setDefaultHeaders(headers);

            client = httpClientBuilder.build();

            // The put comes after build(), so a reader of the map never sees a half-configured
            // client.
            poolHttpClientMap.put(poolName, client);

        } finally {
            lock.unlock();
        }
    }

    public static void initPoolNameHttpClient(ClientProfile clientProfile) {
        // intValue() truncates a read timeout larger than Integer.MAX_VALUE.
        // The pool is keyed by service app name, so a later profile with the same name but
        // different timeouts or credentials reuses the first client.
        initPoolHttpClient(clientProfile.getServiceAppName(), clientProfile.getUser(), clientProfile.getPassword(), null, clientProfile.getReadTimeout().intValue());
    }


}
