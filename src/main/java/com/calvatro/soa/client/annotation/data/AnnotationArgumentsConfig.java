package com.calvatro.soa.client.annotation.data;

import java.util.List;

/**
 * Argument settings of one client method: the parameter type names sent with the call, whether
 * the method name is overloaded, and one AnnotationArgumentConfig per parameter.
 */
public class AnnotationArgumentsConfig {

    /**
     * 参数类型全名；null 表示不发送参数类型
     */
    private final String[] paramTypes;

    /**
     * 方法名是否重载
     */
    private final boolean override;

    /**
     * 参数注解配置，可以为 null
     */
    private final List<AnnotationArgumentConfig> argumentConfigs;

    /**
     * Keeps the given array and list as they are, without copying, so later changes by the caller
     * show through here.
     */
    public AnnotationArgumentsConfig(String[] paramTypes, boolean override, List<AnnotationArgumentConfig> argumentConfigs) {
        this.paramTypes = paramTypes;
        this.override = override;
        this.argumentConfigs = argumentConfigs;
    }

    /**
     * Returns the same array; null means no parameter types are sent.
     */
    public String[] getParamTypes() {
        return paramTypes;
    }

    public boolean isOverride() {
        return override;
    }

    public List<AnnotationArgumentConfig> getArgumentConfigs() {
        return argumentConfigs;
    }
}
