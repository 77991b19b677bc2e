/*
 * Provider description adding host IP and port to BaseProfile; port is a primitive int, so it
 * reads 0 until set.
 */
package com.calvatro.soa.common.dto;

/*
 * 服务提供方的描述：在 BaseProfile 的服务标识之上加提供方所在的主机与端口
 */
public class ServiceProfile extends BaseProfile {

    private static final long serialVersionUID = 1L;

    private String hostIp;
    private int port;

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
