/*
 * Holds one exported handler method for listing, pairing its name and full signature with the
 * handling class, its mapped paths and the management flag. Every field is final and set once by
 * the constructor, and the paths set is kept as passed.
 */
package com.calvatro.soa.model.cloud.export;

import java.util.Set;

/**
 * One exported handler method as listed by CloudMappingExporter.
 */
public class ExportMethodInfo {

    /**
     * 方法名
     */
    private final String methodName;
    /**
     * 方法完整签名（Method.toString）
     */
    private final String methodSignature;
    /**
     * 处理类名
     */
    private final String handlerClass;
    /**
     * 映射路径
     */
    private final Set<String> paths;
    /**
     * 是否为 CloudMappingExporter 自身的管理接口
     */
    private final boolean manager;

    /**
     * No argument is checked, so null names or paths pass straight through to the getters.
     */
    public ExportMethodInfo(String methodName, String methodSignature, String handlerClass, Set<String> paths, boolean manager) {
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        this.handlerClass = handlerClass;
        this.paths = paths;
        this.manager = manager;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    public String getHandlerClass() {
        return handlerClass;
    }

    public Set<String> getPaths() {
        return paths;
    }

    public boolean isManager() {
        return manager;
    }
}
