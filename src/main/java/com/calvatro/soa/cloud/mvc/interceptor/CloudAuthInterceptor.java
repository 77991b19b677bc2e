/*
 * Rejects calls to cloud endpoints from outside the local network unless the
 * "soa.server.accessFromPublicNetworkAllowed" property turns public access on. preHandle either
 * throws or returns true, so it never stops the chain quietly by returning false.
 */
package com.calvatro.soa.cloud.mvc.interceptor;

import com.calvatro.soa.common.util.StringUtils;
import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 实现cloud接口的简易鉴权(限制公网访问)
 */
public class CloudAuthInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // The property is checked first, so the remote address is not parsed at all when public
        // access is allowed.
        if(!isAccessFromPublicNetworkAllowed() && !isFromLocalNetwork(request)){
            throw new RuntimeException("Access from public network is not allowed.");
        }
        return true;
    }

    private boolean isAccessFromPublicNetworkAllowed(){
        String value = OccPropertiesLoaderUtils.getStringValue("soa.server.accessFromPublicNetworkAllowed");
        // A missing or blank value means access is not allowed; any text other than a
        // case-insensitive "true" also gives false.
        return StringUtils.isBlank(value) ? false : Boolean.valueOf(value);
    }

    private boolean isFromLocalNetwork(HttpServletRequest request){
        boolean result = false;
        String ip = request.getRemoteAddr();
        try {
            // 回环地址也视为局域网访问
            result = InetAddress.getByName(ip).isSiteLocalAddress() || InetAddress.getByName(ip).isLoopbackAddress();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
        return result;
    }
}
