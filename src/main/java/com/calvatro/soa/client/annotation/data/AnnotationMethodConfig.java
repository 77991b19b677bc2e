/*
 * Mutable bean carrying the settings of one annotated remote method: versions, request path and
 * HTTP method, timeout, name, retries, merger, validation and load-balance strategy. It holds
 * values only; toString prints all nine fields.
 */
package com.calvatro.soa.client.annotation.data;

import java.util.Arrays;

import org.springframework.web.bind.annotation.RequestMethod;

public class AnnotationMethodConfig {
    //方法配置

    /**
     * 指定版本
     */
    private String[] specificVersion;
    /**
     * 方法请求path
     */
    private String path;
    /**
     * 方法请求method
     */
    private RequestMethod method;
    /**
     * 方法请求超时时长
     */
    private Integer timeout;
    /**
     * 方法名
     */
    private String name;
    /**
     * 方法发生异常情况下重试次数
     */
    private int retries;
    /**
     * 返回值Merger
     */
    private String merger;
    /**
     * 入参Validation
     */
    private String validation;
    /**
     * 负载策略
     */
    private String loadbalance;

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this config.
     */
    public String[] getSpecificVersion() {
        return this.specificVersion;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Spring web's RequestMethod; null until set.
     */
    public RequestMethod getMethod() {
        return this.method;
    }

    /**
     * Boxed Integer, so null means no timeout was given, which is distinct from 0.
     */
    public Integer getTimeout() {
        return this.timeout;
    }

    public String getName() {
        return this.name;
    }

    /**
     * A primitive int, so a config that never sets retries reports 0.
     */
    public int getRetries() {
        return this.retries;
    }

    public String getMerger() {
        return this.merger;
    }

    public String getValidation() {
        return this.validation;
    }

    public String getLoadbalance() {
        return this.loadbalance;
    }

    /**
     * Keeps the caller's array reference without copying it.
     */
    public void setSpecificVersion(final String[] specificVersion) {
        this.specificVersion = specificVersion;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public void setMethod(final RequestMethod method) {
        this.method = method;
    }

    public void setTimeout(final Integer timeout) {
        this.timeout = timeout;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setRetries(final int retries) {
        this.retries = retries;
    }

    public void setMerger(final String merger) {
        this.merger = merger;
    }

    public void setValidation(final String validation) {
        this.validation = validation;
    }

    public void setLoadbalance(final String loadbalance) {
        this.loadbalance = loadbalance;
    }

    @Override
    public String toString() {
        // Arrays.deepToString prints the array contents: {"1.0","2.0"} appears as
        // specificVersion=[1.0, 2.0], and a null array as specificVersion=null.
        return "AnnotationMethodConfig(specificVersion=" + Arrays.deepToString(this.getSpecificVersion()) + ", path=" + this.getPath() + ", method=" + this.getMethod() + ", timeout=" + this.getTimeout() + ", name=" + this.getName() + ", retries=" + this.getRetries() + ", merger=" + this.getMerger() + ", validation=" + this.getValidation() + ", loadbalance=" + this.getLoadbalance() + ")";
    }
}
