/*
 * Writes each handler return value straight to the servlet response and marks the request handled,
 * so Spring renders no view.
 */
package com.calvatro.soa.cloud.mvc.resolver;

import com.alibaba.fastjson.JSON;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 返回值处理 ,自定义 返回值处理类
 */
public class CloudHandlerMethodReturnValueHandler implements HandlerMethodReturnValueHandler{

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        // Claims every return type, so any method routed to this handler has its result written as
        // below.
        return true;
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer, NativeWebRequest webRequest) throws Exception {
        mavContainer.setRequestHandled(true);
        HttpServletResponse servletResponse = webRequest.getNativeResponse(HttpServletResponse.class);
        // A null return writes no body, leaving only the content type and status.
        if(returnValue!=null){
            // Only exact String instances are written raw, via String.getBytes() with the platform
            // default charset, and flagged with a Return-Type header; every other value is
            // serialized to JSON with fastjson in UTF-8.
            if(returnValue.getClass() == String.class){
                servletResponse.getOutputStream().write(((String) returnValue).getBytes());
                servletResponse.addHeader("Return-Type","String");
            } else {
                servletResponse.getOutputStream().write(JSON.toJSONString(returnValue).getBytes("UTF8"));
            }
        }
        servletResponse.setContentType("application/json;charset=UTF-8");

        // 状态码：200
        mavContainer.setStatus(HttpStatus.OK);
        servletResponse.getOutputStream().flush();
    }
}
