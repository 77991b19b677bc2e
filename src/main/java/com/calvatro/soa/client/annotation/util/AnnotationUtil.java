package com.calvatro.soa.client.annotation.util;

import com.alibaba.dubbo.common.utils.ReflectUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies annotation members onto a dubbo config object, as dubbo's own
 * AbstractConfig.appendAnnotation does for its config class.
 */
public class AnnotationUtil {

    private static final Logger logger = LoggerFactory.getLogger(AnnotationUtil.class);

    private AnnotationUtil() {
    }

    /**
     * For every member whose value differs from its default, calls the config's setter of the
     * same name (interfaceName maps to setInterface) taking the member's boxed type; members
     * without such a setter are skipped. annotationClass may also be the runtime proxy class of
     * the annotation: the members and their defaults are then read from its annotation type.
     */
    public static void appendAnnotation(Class<?> annotationClass, Object annotation, Object config) {
        if (annotation == null || config == null) {
            return;
        }
        Class<?> annotationType = annotationClass;
        // At runtime an annotation is a proxy class that is not itself an annotation type, so the
        // member list comes from annotationType() instead.
        if ((annotationType == null || !annotationType.isAnnotation()) && annotation instanceof Annotation) {
            annotationType = ((Annotation) annotation).annotationType();
        }
        for (Method method : annotationType.getMethods()) {
            // Keeps only real annotation members: public, non-static, no-arg and non-void. Methods
            // of Object and Annotation, such as toString and annotationType, are left out.
            if (method.getDeclaringClass() == Object.class
                    || method.getDeclaringClass() == Annotation.class
                    || method.getReturnType() == void.class
                    || method.getParameterTypes().length != 0
                    || !Modifier.isPublic(method.getModifiers())
                    || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            try {
                String property = method.getName();
                // Maps to setInterface, because interface is a keyword and cannot be a member
                // name.
                if ("interfaceName".equals(property)) {
                    property = "interface";
                }
                Object value = method.invoke(annotation);
                // deepEquals compares array members such as registry by content, so members left
                // at their default are never set.
                if (value == null || Objects.deepEquals(value, method.getDefaultValue())) {
                    continue;
                }
                String setter = "set" + property.substring(0, 1).toUpperCase() + property.substring(1);
                Method setterMethod;
                try {
                    // Looks up the boxed type, so an int member like timeout only matches
                    // setTimeout(Integer).
                    setterMethod = config.getClass().getMethod(setter, ReflectUtils.getBoxedClass(method.getReturnType()));
                } catch (NoSuchMethodException e) {
                    continue;
                }
                setterMethod.invoke(config, value);
            } catch (Throwable e) {
                logger.error("append annotation member {} to {} error", method.getName(), config.getClass(), e);
            }
        }
    }
}
