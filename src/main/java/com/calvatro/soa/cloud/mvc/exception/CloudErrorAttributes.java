/*
 * Extends Spring Boot's default error attributes. Requests that carry the "rpc.thread" request
 * attribute set to true also get the error's full stack trace under "error.detail"; all other
 * requests get the default attributes unchanged.
 */
package com.calvatro.soa.cloud.mvc.exception;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.WebRequest;

/**
 * <p>
 * 对于 RPC 请求，在错误属性中附加完整的异常堆栈
 * </p>
 */
@Order(Ordered.LOWEST_PRECEDENCE)
public class CloudErrorAttributes extends DefaultErrorAttributes {

    @Override
    public Map<String, Object> getErrorAttributes(WebRequest webRequest, boolean includeStackTrace) {
        final Boolean rpcThread = (Boolean) webRequest.getAttribute("rpc.thread", RequestAttributes.SCOPE_REQUEST);
        // The null check is needed because non-RPC requests have no such attribute, and unboxing a
        // null Boolean would throw. The flag is set by CloudContextInterceptor.
        if ( rpcThread != null && rpcThread ) {
            final Map<String, Object> res = super.getErrorAttributes(webRequest, includeStackTrace);
            res.put("error.detail", ExceptionUtils.getStackTrace(getError(webRequest)));
            return res;
        }

        return super.getErrorAttributes(webRequest, includeStackTrace);
    }

    @Override
    public Throwable getError(WebRequest webRequest) {
        return super.getError(webRequest);
    }

}
