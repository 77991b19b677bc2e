/*
 * Spring MVC interceptor that lets every request pass through to its handler without acting on it.
 */
package com.calvatro.soa.cloud.mvc.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

public class CloudTraceInterceptor implements HandlerInterceptor {
    @Override
    public boolean preHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object handler) throws Exception {
        // Returning false would make Spring stop processing the request here.
        return true;
    }
}
