/*
 * Limits the standard request-mapping adapter to CloudHandlerMethod handlers and gives it an order
 * value one lower than the default, so it is consulted first; other handlers fall through to the
 * regular adapter.
 */
package com.calvatro.soa.cloud.mvc.adaptor;

import com.calvatro.soa.cloud.mvc.handler.CloudHandlerMethod;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

public class CloudRequestMappingHandlerAdapter extends RequestMappingHandlerAdapter {

    @Override
    protected boolean supportsInternal(HandlerMethod handlerMethod) {
        return super.supportsInternal(handlerMethod) && (handlerMethod instanceof CloudHandlerMethod);
    }

    @Override
    public int getOrder() {
        return super.getOrder() - 1;
    }
}
