/*
 * Holds the names and defaults shared by the Dubbo extensions: the three attachment keys that
 * ContextFilter, GrayFilter and DynamicContextRouter put and read, the provider URL parameter the
 * router groups on, and registry, proxy and router settings. The attachment keys must be the same
 * on consumer and provider, since the values cross the wire under these names.
 */
package com.calvatro.soa.dubbo.constant;

/**
 * 保存dubbo常量
 **/

public class DubboConstant {
    //灰度组的key,在dubbo调用中的attachment和RpcContext中使用
    public static final String GRAY_GROUP_ATTACHMENT_KEY = "grayGroup";
    //存储SystemContext信息的key，在dubbo调用中的attachment和RpcContext中使用
    public static final String SYSTEM_CONTEXT_ATTACHMENT_KEY = "systemContext";

    //标识是否从泛化调用来的线程
    public static final String GENERIC_RPC_THREAD_ATTACHMENT_KEY = "genericRpcThread";

    //灰度分组的URL KEY
    public static final String URL_GROUP_KEY = "odyGrayGroup";

    //动态代理方式
    public static final String DUBBO_PROXY_OYD_JAVASSIST = "ody-javassist";
    //注册协议
    public static final String DUBBO_REGISTRY_PROTOCOL = "zookeeper";
    //zk客户端
    public static final String DUBBO_REGISTRY_ZK_CLIENT = "zkclient";
    //注册检查
    public static final boolean DUBBO_REGISTRY_CHECK = false;
    //灰度组，默认组
    public static final String DUBBO_DEFAULT_GROUP = "dubbo";

    //灰度路由
    public static final String DUBBO_GRAY_ROUTER = "gray";

    public static final int ODY_DUBBO_DEFAULT_RETIES = 0;

}
