/*
 * Adds one field, serviceId, to RequestConfig; the fixed serialVersionUID keeps the serialized
 * form stable while fields stay compatible.
 */
package com.calvatro.soa.common.dto;

/*
 * 客户端调用一个服务时的描述：RequestConfig 的全部请求配置，加上目标服务的 serviceId
 */
public class ClientProfile extends RequestConfig {

    private static final long serialVersionUID = 1L;

    private String serviceId;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
