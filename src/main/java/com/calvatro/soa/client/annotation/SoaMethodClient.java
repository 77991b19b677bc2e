package com.calvatro.soa.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * SoaServiceClient 接口中单个方法的调用设置。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SoaMethodClient {

    /**
     * 方法请求 path，覆盖 RequestMapping 与重载方法的签名 MD5；为空时使用方法名
     */
    String path() default "";

    /**
     * 方法请求 method
     */
    RequestMethod method() default RequestMethod.POST;

    /**
     * 方法请求超时毫秒数，0 表示使用默认超时
     */
    int timeout() default 0;

    /**
     * 方法发生异常情况下重试次数
     */
    int retries() default 0;

    /**
     * 返回值 Merger
     */
    String merger() default "";

    /**
     * 入参 Validation
     */
    String validation() default "";

    /**
     * 负载策略
     */
    String loadbalance() default "";

    /**
     * 指定版本，为空表示所有版本都可调用
     */
    String[] specificVersion() default {};

    /**
     * 连接超时毫秒数（MethodProxyConfig），0 表示使用默认值
     */
    long timeOut() default 0L;

    /**
     * 读取超时毫秒数（MethodProxyConfig），0 表示使用默认值
     */
    long readTimeout() default 0L;

    /**
     * 方法编码
     */
    String methodCode() default "";
}
