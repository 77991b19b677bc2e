package com.calvatro.soa.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SoaServiceClient 方法参数的设置。
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SoaMethodParam {

    /**
     * 参数名，为空时依次使用 RequestParam 的值、反射得到的参数名
     */
    String value() default "";

    /**
     * 远程方法的参数类型全名，为空时使用声明类型
     */
    String type() default "";

    /**
     * 参数默认值
     */
    String defaultValue() default "";

    /**
     * 是否不允许为 null
     */
    boolean notNull() default false;
}
