/*
 * Detects the runtime once, during class initialization, by probing for marker classes with this
 * class's own loader, and caches both answers in static finals. The results never change
 * afterwards, and a class visible only to some other loader is not seen.
 */
package com.calvatro.soa.common.util;

import org.springframework.util.ClassUtils;

/**
 * 运行环境探测：按 classpath 上是否存在特征类判断
 */
public class SoaEnv {

    /**
     * ali-tomcat 的 Pandora 容器类，存在即表示运行在 ali-tomcat 中
     */
    private static final String ALI_TOMCAT_CLASS = "com.taobao.tomcat.container.context.pandora.PandoraManager";

    /**
     * dubbo-spring-boot-starter 的配置类
     */
    private static final String DUBBO_SPRING_BOOT_CLASS = "com.alibaba.dubbo.spring.boot.DubboProperties";

    private static final String SPRING_BOOT_CLASS = "org.springframework.boot.SpringApplication";

    private static final boolean IN_ALI_TOMCAT = isPresent(ALI_TOMCAT_CLASS);

    /**
     * Dubbo Spring Boot counts only when Spring Boot itself is also on the classpath.
     */
    private static final boolean IN_DUBBO_SPRING_BOOT = isPresent(SPRING_BOOT_CLASS) && isPresent(DUBBO_SPRING_BOOT_CLASS);

    private SoaEnv() {
    }

    public static boolean isInAliTomcat() {
        return IN_ALI_TOMCAT;
    }

    public static boolean isInDubboSpringBoot() {
        return IN_DUBBO_SPRING_BOOT;
    }

    private static boolean isPresent(String className) {
        return ClassUtils.isPresent(className, SoaEnv.class.getClassLoader());
    }
}
