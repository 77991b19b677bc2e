/*
 * Holds one exported interface for listing: its class name, the method entries under it and a flag
 * marking the exporter's own management interface. The list reference is stored as passed and
 * returned as is.
 */
package com.calvatro.soa.model.cloud.export;

import java.util.List;

/**
 * One exported interface with its methods as listed by CloudMappingExporter.
 */
public class ExportInterfaceInfo {

    /**
     * 导出接口类名
     */
    private final String interfaceName;
    /**
     * 接口下的方法
     */
    private final List<ExportMethodInfo> methods;
    /**
     * 是否为 CloudMappingExporter 自身的管理接口
     */
    private final boolean manager;

    public ExportInterfaceInfo(String interfaceName, List<ExportMethodInfo> methods, boolean manager) {
        this.interfaceName = interfaceName;
        this.methods = methods;
        this.manager = manager;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public List<ExportMethodInfo> getMethods() {
        return methods;
    }

    public boolean isManager() {
        return manager;
    }
}
