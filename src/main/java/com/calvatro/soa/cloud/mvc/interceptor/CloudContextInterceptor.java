/*
 * Sets up per-request context for cloud calls and clears it afterwards. preHandle first clears
 * anything left on the thread and marks the thread as serving an RPC request. It then loads the
 * context map from the JSON in the "System-Context" header and copies the configured extra headers
 * into the extended context. It also sets the "rpc.thread" request attribute that
 * CloudErrorAttributes checks, and applies a "Gray-Group" header when one is present.
 * afterCompletion clears the system context, the session and the argument resolver's ArgvContext,
 * so no state carries over to the next request on a pooled thread.
 */
package com.calvatro.soa.cloud.mvc.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.soa.cloud.mvc.resolver.CloudHandlerMethodArgumentResolver;
import com.calvatro.soa.common.config.ProperitesContainer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

public class CloudContextInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(CloudContextInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Clearing first matters because servlet threads are reused; otherwise context left by an
        // earlier request could be seen by this one.
        SystemContext.clean();
        OdySession.markRpcRequestThread();
        setContextMap(request);
        setExtContextMap(request);
        request.setAttribute("rpc.thread", Boolean.TRUE);

        String grayGroup = request.getHeader("Gray-Group");
        if (StringUtils.hasText(grayGroup))
            OdySession.setGrayGroup(grayGroup);
        return true;
    }

    private void setContextMap(HttpServletRequest request) {
        String contextMapInfo = request.getHeader("System-Context");
        if (StringUtils.hasText(contextMapInfo)) {
            try {
                // Malformed JSON is only logged, and the request goes on with the context already
                // cleared above.
                SystemContext.setContextMap(JSON.parseObject(contextMapInfo, new TypeReference<Map<String, String>>() {
                }));
            } catch (Exception e) {
                log.error(" preHandle set systemContext failed ", e);
            }
        }
    }

    /**
     *    定制化传输扩展上下文
     * @param request
     */
    private void setExtContextMap(HttpServletRequest request) {
        // When the property is absent, the default "false" has text, so it goes through the same
        // path and is used as a header name like any other entry.
        String extHeaders = ProperitesContainer.provider().getProperty("soa.server.ext.allowedHeaders", "false");
        if (org.springframework.util.StringUtils.hasText(extHeaders)) {
            try {
                // Names are split on commas without trimming, so they must be listed without
                // spaces; the set drops duplicate names.
                String[] extHeadersArray = extHeaders.split(",");
                Set<String> extHeadersSet = new HashSet<>(Arrays.asList(extHeadersArray));
                Map<String, List<String>> extContextMap = new HashMap<>();
                extHeadersSet.forEach(headerName -> {
                    Enumeration<String> headers = request.getHeaders(headerName);
                    // Headers the request does not send are left out of the map rather than stored
                    // as empty lists; the map is set even when it ends up empty.
                    if (headers.hasMoreElements()) {
                        extContextMap.put(headerName, Collections.list(headers));
                    }
                });
                SystemContext.setExtContextMap(extContextMap);
            } catch (Exception e) {
                log.error(" preHandle set systemContext extContextMap failed ", e);
            }
        }
    }


    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // Spring calls this only for requests whose preHandle returned true, and it does so even
        // when the handler threw; that is why the thread-bound state is cleared here.
        SystemContext.clean();
        OdySession.remove();
        CloudHandlerMethodArgumentResolver.ArgvContext.remove();
    }

}
