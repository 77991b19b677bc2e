/*
 * Marks a configuration type to turn on SOA service clients: its @Import of
 * SoaSpecialConfigurationImportSelector brings SoaServiceClientBeanRegistrar into the Spring
 * context. It is retained at runtime, so its scan and JSON settings can be read by reflection.
 */
package com.calvatro.soa.spring.cloud.starter.annotation;

import com.calvatro.soa.spring.cloud.starter.configuration.SoaSpecialConfigurationImportSelector;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 使用@EnableSoaServiceClients开启soa服务客户端
**/
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(SoaSpecialConfigurationImportSelector.class)
@Documented
public @interface  EnableSoaServiceClients {

    /**
     * 使用任意一个扫描对象
     */
    String[] baseScanPackage() default {};

    /**
     * Defaults to an empty array, as baseScanPackage does.
     */
    Class<?>[] basePackageClasses() default {};

    /**
     * 是否开启json调用，默认开启
     */
    boolean jsonCallOn() default true;
}
