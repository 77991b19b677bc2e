package com.calvatro.soa.extend.dubbo.service;

import com.calvatro.soa.common.dto.ServiceProfile;

import java.util.Map;

/**
 * Entry point for exposing a service over an extension protocol besides the native one.
 */
public interface ExtendRegisterCenter {

    /**
     * 注册扩展的协议
     * @param interfaceRef  接口引用
     * @param serviceInterface 接口名
     * @param profile  服务基础信息
     * @param confs  配置集合（不同的扩展所用到的参数不一致，需要自己提供）
     */
    public void register(Object interfaceRef, String serviceInterface, ServiceProfile profile, Map<String,Object> confs);
}
