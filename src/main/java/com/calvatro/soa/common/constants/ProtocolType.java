/*
 * Protocol names a server can decode; getName() gives the lower-case value used in configuration.
 */
package com.calvatro.soa.common.constants;

/**
 * 服务端可解码的协议类型，name 与配置中的 protocol 取值一致。
 */
public enum ProtocolType {
    JSON("json"),
    HESSIAN("hessian");

    private final String name;

    ProtocolType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
