/*
 * Adds nothing to DubboInvoker; it only passes the type, URL, clients and invoker set through, so
 * all invocation behavior is DubboInvoker's.
 */
package com.calvatro.soa.dubbo.protocol;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.exchange.ExchangeClient;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboInvoker;

import java.util.Set;

/**
 * OdyDubboProtocol 引用服务时创建的调用者，使用协议取得的连接
 **/
public class OdyDubboInvoker<T> extends DubboInvoker<T> {

    public OdyDubboInvoker(Class<T> serviceType, URL url, ExchangeClient[] clients, Set<Invoker<?>> invokers) {
        super(serviceType, url, clients, invokers);
    }
}
