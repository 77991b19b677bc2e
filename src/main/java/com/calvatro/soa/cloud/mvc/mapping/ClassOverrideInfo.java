/*
 * Works out which type a bean exports as its service and records, for that type, one signature per
 * method and the names that are overloaded. The constructor resolves the export type through
 * getExportInterfaceClass first, then walks that type's public methods, skipping those
 * SoaReflectionUtils.objectMethod flags, and fills both sets once; the getters only expose what
 * the constructor built.
 */
package com.calvatro.soa.cloud.mvc.mapping;

import com.calvatro.soa.annotation.SoaServiceRegister;
import com.calvatro.soa.common.util.SoaReflectionUtils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * 搜索特定类(bean)中所有方法的签名
 * 1，动态搜索SoaServiceRegister
 * 2，方法
 */
public class ClassOverrideInfo {
    private static final Logger log = LoggerFactory.getLogger(ClassOverrideInfo.class);
    SoaServiceRegister soaServiceRegister; // 类上的 SoaServiceRegister
    Class clazz; // 类型
    Class interfaceClass; // 接口类型
    Set<String> allMethodSignatures; // allMethod signatures
    Set<String> overrideMethod; // 重载方法的方法名
    public ClassOverrideInfo(Class clazz) {
        initInterfaceClass(clazz);
        this.soaServiceRegister = AnnotatedElementUtils.findMergedAnnotation(clazz, SoaServiceRegister.class);
        this.clazz = clazz;
        Method[] methods = this.interfaceClass.getMethods();
        overrideMethod = new HashSet<>();
        allMethodSignatures = new HashSet<>();
        Set<String> allMethod = new HashSet<>();
        for (Method m : methods) {
            if (SoaReflectionUtils.objectMethod(m)) {
                continue;
            }
            allMethodSignatures.add(SoaReflectionUtils.buildMethodSignature(m, true));
            // A name seen a second time marks an overload: for foo(int), foo(String) and bar(),
            // overrideMethod ends as {foo} while allMethodSignatures holds one signature per
            // method.
            boolean added = allMethod.add(m.getName());
            if (!added) {
                overrideMethod.add(m.getName());
            }
        }
    }

    /**
     * 寻找到需要导出的接口类
     * 1，如果handlerType 本身是一个接口，它将是导出接口类
     * 2，如果 handlerType 存在 SoaServiceRegister 注解且定义了导出接口， 定义的接口将是导出接口类
     * 3，否则，默认以自身类型作为导出接口类
     */
    private void initInterfaceClass(Class handlerType) {
        this.interfaceClass = getExportInterfaceClass(handlerType);
    }

    /**
     * The checks run in sequence, so an annotation's interfaceClass replaces the type even when
     * handlerType is itself an interface; a class without the annotation, or an interfaceClass of
     * void.class, falls back to handlerType and is logged.
     */
    public static Class<?> getExportInterfaceClass(Class handlerType) {
        Class<?> interfaceClass = null;
        if (handlerType.isInterface()) {
            interfaceClass = handlerType;
        }
        SoaServiceRegister soaServiceRegister= AnnotatedElementUtils.findMergedAnnotation(handlerType, SoaServiceRegister.class);
        if (soaServiceRegister != null) {
            interfaceClass = soaServiceRegister.interfaceClass();
        }
        if (interfaceClass == null || interfaceClass == void.class) {
            if (log.isInfoEnabled()) {
                log.info("handlerType :{} got no interface , soa will report {} as rpc server ", handlerType, handlerType.getSimpleName());
            }
            interfaceClass = handlerType;
        }
        return interfaceClass;
    }

    public SoaServiceRegister getSoaServiceRegister() {
        return soaServiceRegister;
    }

    public Class getClazz() {
        return clazz;
    }

    public Class getInterfaceClass() {
        return interfaceClass;
    }

    public Set<String> getAllMethodSignatures() {
        return allMethodSignatures;
    }

    public Set<String> getOverrideMethod() {
        return overrideMethod;
    }
}
