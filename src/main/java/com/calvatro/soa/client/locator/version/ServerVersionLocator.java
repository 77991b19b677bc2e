package com.calvatro.soa.client.locator.version;

/**
 * 查找服务端版本定位器接口
 */
public interface ServerVersionLocator {


    /**
     * 版本变化回调
     */
    void doWhenVersionChange();

    /**
     * 接口预留，主动去zk上寻找服务版本
     */
    void lookupServerVersion();

    /**
     * 获得客户端最新服务端版本的方法
     * @return
     */
    String getNewServerVersion();

    /**
     * 资源销毁
     */
    void destroy();
}
