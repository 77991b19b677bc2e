package com.calvatro.soa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法级别的发布设置，作用于 SoaServiceRegister 类中的方法。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SoaMethodRegister {

    /**
     * 为 true 时该方法不发布服务
     */
    boolean ignoreExportSOA() default false;

    /**
     * 额外的方法路径，每一项都会在方法名（重载方法为签名 MD5）之外再生成一个映射
     */
    String[] path() default {};

    /**
     * 方法级别的 REST 参数解析设置；存在该注解时总是覆盖类上的设置
     */
    SoaServiceRegister.RestArgumentResolver restArgumentResolver() default @SoaServiceRegister.RestArgumentResolver;
}
