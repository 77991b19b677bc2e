package com.calvatro.soa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个服务实现类，将其作为 SOA 服务发布。
 * REST 映射路径为 /cloud/{接口简单名}/{version}/{方法名}，path 中的每一项再追加一组映射。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SoaServiceRegister {

    /**
     * 导出的接口类；void.class 表示未指定，此时以实现类自身作为导出接口
     */
    Class<?> interfaceClass() default void.class;

    /**
     * 服务版本，作为映射路径的一段；为空时路径中不含版本
     */
    String version() default "";

    /**
     * 额外的服务路径，每一项都会在接口简单名之外再生成一组映射
     */
    String[] path() default {};

    /**
     * 为 true 时整个类不发布服务
     */
    boolean ignoreExportSOA() default false;

    /**
     * 类级别的 REST 参数解析设置，方法上的 SoaMethodRegister 会覆盖它
     */
    RestArgumentResolver restArgumentResolver() default @RestArgumentResolver;

    /**
     * REST 参数解析设置
     */
    @Target({})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @interface RestArgumentResolver {

        /**
         * 为 true 时由 CloudHandlerMethodArgumentResolver 从请求体读取参数：
         * 单个参数为一个 JSON 值，多个参数为按顺序排列的 JSON 数组
         */
        boolean osoaInputStreamResolver() default true;
    }
}
