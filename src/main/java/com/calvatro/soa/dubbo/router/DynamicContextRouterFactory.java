/*
 * Creates a new DynamicContextRouter for each URL Dubbo passes in.
 */
package com.calvatro.soa.dubbo.router;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.RouterFactory;

/**
 * 分组路由扩展点
 **/

public class DynamicContextRouterFactory implements RouterFactory {
    @Override
    public Router getRouter(URL url) {
        return new DynamicContextRouter(url);
    }
}
