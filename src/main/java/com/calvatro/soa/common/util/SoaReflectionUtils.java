/*
 * Builds the method signature text used to match methods on both sides, tests for Object methods
 * and creates configured instances by class name. All four buildMethodSignature overloads funnel
 * into the List-based one, so the format is defined in one place. newInstance never throws: every
 * failure path logs and falls back to the default.
 */
package com.calvatro.soa.common.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

/**
 * 反射工具。
 * <p>
 * 方法签名的格式只有一种：[类全名.]方法名(参数类型1,参数类型2)，参数类型取 Class.getName()，
 * 例如 "com.x.HelloService.say(java.lang.String,int)"，不带类名时为 "say(java.lang.String,int)"。
 * 各重载形式对同一方法给出相同文本：
 * <ul>
 * <li>buildMethodSignature(method) 与 buildMethodSignature(method, false) 及
 * buildMethodSignature(method.getDeclaringClass(), name, parameterTypes) 相同，带类名；</li>
 * <li>buildMethodSignature(method, true) 与 buildMethodSignature(null, name, 参数类型名列表) 相同，不带类名，
 * 接口方法与实现类方法因此得到相同签名（REST 发布与客户端按其 MD5 匹配重载方法的路径）。</li>
 * </ul>
 */
public class SoaReflectionUtils {

    private static final Logger logger = LoggerFactory.getLogger(SoaReflectionUtils.class);

    private SoaReflectionUtils() {
    }

    /**
     * 带声明类名的签名
     */
    public static String buildMethodSignature(Method method) {
        return buildMethodSignature(method, false);
    }

    /**
     * @param ignoreClass true 时不带声明类名
     */
    public static String buildMethodSignature(Method method, boolean ignoreClass) {
        return buildMethodSignature(ignoreClass ? null : method.getDeclaringClass(), method.getName(), method.getParameterTypes());
    }

    /**
     * @param clazz 为 null 时不带类名
     */
    public static String buildMethodSignature(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
        List<String> typeNames = new ArrayList<>();
        if (parameterTypes != null) {
            for (Class<?> type : parameterTypes) {
                // Class.getName() gives "int" for primitives and "[Ljava.lang.String;" for a
                // String[], so names passed to the List overload must use this same form to match.
                typeNames.add(type.getName());
            }
        }
        return buildMethodSignature(clazz, methodName, typeNames);
    }

    /**
     * @param clazz              为 null 时不带类名
     * @param parameterTypeNames 参数类型名（Class.getName() 的格式）
     */
    public static String buildMethodSignature(Class<?> clazz, String methodName, List<String> parameterTypeNames) {
        StringBuilder sb = new StringBuilder();
        if (clazz != null) {
            sb.append(clazz.getName()).append('.');
        }
        sb.append(methodName).append('(');
        // A null list and an empty list both give "()", for example "say()".
        if (parameterTypeNames != null) {
            sb.append(String.join(",", parameterTypeNames));
        }
        return sb.append(')').toString();
    }

    /**
     * 是否为 Object 中定义的方法（含子类对 equals、hashCode、toString 等的覆写）
     */
    public static boolean objectMethod(Method method) {
        if (method.getDeclaringClass() == Object.class) {
            return true;
        }
        try {
            // Catches overrides too: String.toString() is not declared by Object, but Object has a
            // no-argument toString(), so it counts, while equals(Foo) does not, since parameter
            // types must match exactly.
            Object.class.getMethod(method.getName(), method.getParameterTypes());
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * 按类名创建实例；类名为空、类无法加载、不是 type 的子类型或实例化失败时返回 defaultInstance
     */
    public static <T> T newInstance(String className, Class<T> type, T defaultInstance) {
        if (SoaUtil.isBlankString(className)) {
            return defaultInstance;
        }
        // When the default already has the requested class it is returned as is, without creating
        // a second instance.
        if (defaultInstance != null && defaultInstance.getClass().getName().equals(className.trim())) {
            return defaultInstance;
        }
        try {
            ClassLoader loader = ClassUtils.getDefaultClassLoader();
            // Uses the thread context class loader, or the fallback ClassUtils picks, and
            // initializes the class, so its static blocks run here.
            Class<?> clazz = Class.forName(className.trim(), true, loader);
            if (!type.isAssignableFrom(clazz)) {
                logger.error("class {} is not a {}, use default {}", className, type.getName(), defaultInstance);
                return defaultInstance;
            }
            // Needs a no-argument constructor; a missing or throwing one falls through to the
            // catch and yields the default.
            return type.cast(clazz.getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            logger.error("can not create instance of " + className + ", use default " + defaultInstance, e);
            return defaultInstance;
        }
    }
}
