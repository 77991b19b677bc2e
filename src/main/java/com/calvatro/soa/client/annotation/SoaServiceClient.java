package com.calvatro.soa.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个 SOA 服务客户端接口，由 SoaAnnotationProxyClientProvider 扫描并生成代理 bean。
 * 默认走 REST 调用；useDubbo 为 true 时走 dubbo 泛化调用。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SoaServiceClient {

    /**
     * 服务提供方的服务名（serviceId），必填
     */
    String name() default "";

    /**
     * 远程接口全名，为空时依次使用 serviceName、被注解接口自身
     */
    String interfaceName() default "";

    /**
     * 远程服务名，interfaceName 为空时使用
     */
    String serviceName() default "";

    /**
     * 服务路径，为空时使用接口简单名；接口上的 RequestMapping 优先
     */
    String path() default "";

    /**
     * 接口统一前缀
     */
    String contextPath() default "";

    /**
     * 是否在请求路径前拼接 contextPath
     */
    boolean appendContextPath() default true;

    /**
     * 是否使用 REST 协议
     */
    boolean useRest() default true;

    /**
     * 是否使用 dubbo 协议
     */
    boolean useDubbo() default false;

    /**
     * 服务版本，每个版本生成一个代理；为空时 REST 为 ""，dubbo 为 "0.1"
     */
    String[] serviceVersion() default {};

    /**
     * 代理 bean 名称，与 serviceVersion 按下标对应；为空时使用首字母小写的接口简单名
     */
    String[] beanNames() default {};

    /**
     * 调用超时毫秒数，0 表示使用默认超时
     */
    int timeout() default 0;

    /**
     * dubbo 服务分组
     */
    String group() default "";

    /**
     * dubbo RegistryConfig 的 bean 名称
     */
    String[] registry() default {};

    /**
     * dubbo ConsumerConfig 的 bean 名称
     */
    String consumer() default "";

    /**
     * dubbo MonitorConfig 的 bean 名称
     */
    String monitor() default "";

    /**
     * dubbo ApplicationConfig 的 bean 名称
     */
    String application() default "";

    /**
     * dubbo ModuleConfig 的 bean 名称
     */
    String module() default "";
}
