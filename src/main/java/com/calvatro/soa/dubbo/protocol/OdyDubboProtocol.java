/*
 * Replaces DubboProtocol.refer so that references are served by OdyDubboInvoker. It reaches the
 * parent's private optimizeSerialization and getClients by reflection, in that order, to prepare
 * serialization and obtain the exchange clients for the URL. It then wraps those clients in the
 * new invoker.
 */
package com.calvatro.soa.dubbo.protocol;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.exchange.ExchangeClient;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * DubboProtocol功能增强
 **/

public class OdyDubboProtocol extends DubboProtocol{
    @Override
    public <T> Invoker<T> refer(Class<T> serviceType, URL url) throws RpcException {
        ExchangeClient[] clients = null;

        try {
            // 通过反射调用父类的私有方法
            Class<DubboProtocol> clazz = DubboProtocol.class;
            Method optimizeSerialization = clazz.getDeclaredMethod("optimizeSerialization", URL.class);
            optimizeSerialization.setAccessible(true);
            optimizeSerialization.invoke(this, url);
            Method getClients = clazz.getDeclaredMethod("getClients", URL.class);
            getClients.setAccessible(true);
            clients = (ExchangeClient[]) getClients.invoke(this, url);
        } catch (NoSuchMethodException e) {
            // Any failure fails the reference, as the parent's refer does; no invoker is made.
            throw new RpcException("Fail to refer " + url, e);
        } catch (IllegalAccessException e) {
            throw new RpcException("Fail to refer " + url, e);
        } catch (InvocationTargetException e) {
            // The cause thrown inside the parent's method is passed on, not the reflective wrapper
            // around it.
            throw new RpcException("Fail to refer " + url, e.getTargetException());
        }

        OdyDubboInvoker<T> invoker = new OdyDubboInvoker<T>(serviceType, url,
                 clients, invokers);
        // The invoker is registered in the inherited invokers set, the same set it was given at
        // construction.
        invokers.add(invoker);
        return invoker;
    }
}
