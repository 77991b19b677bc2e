/*
 * Adds headers to each outgoing Spring client HTTP call before passing it on: a JSON copy of the
 * system context, the extended context entries whose keys appear in an allow-list property, and a
 * Gray-Group header naming the gray group to route to. The gray group comes from the current
 * session first and otherwise from the client's debug route property. The request is handed to the
 * execution only after all headers are set.
 */
package com.calvatro.soa.cloud.rest.interceptor;

import com.alibaba.fastjson.JSON;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.soa.common.config.ProperitesContainer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class ContextClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {
    @Override
    public ClientHttpResponse intercept(HttpRequest httpRequest, byte[] bytes,
                                        ClientHttpRequestExecution clientHttpRequestExecution) throws IOException {
        // Headers must be in place before execute at the end of this method, since the request is
        // sent there.
        setSystemContextHeader(httpRequest);
        setExtHeaders(httpRequest);
        String grayGroup = OdySession.getGrayGroup();
        //传染的派灰环境
        String targetGrayGroup = null;
        // A session gray group wins over the configured debug route; if neither is non-blank, no
        // Gray-Group header is sent.
        if (StringUtils.isNotBlank(grayGroup)) {
            targetGrayGroup = grayGroup;
        } else if (StringUtils.isNotBlank(getValueFromConfig("soa.client.debug.route"))) {
            //自身设置的debug环境
            targetGrayGroup = getValueFromConfig("soa.client.debug.route");
        }
        if (StringUtils.isNotBlank(targetGrayGroup)) {
            // put replaces any Gray-Group value already on the request rather than adding to it.
            httpRequest.getHeaders().put("Gray-Group", Collections.singletonList(targetGrayGroup));
        }
        return clientHttpRequestExecution.execute(httpRequest, bytes);
    }

    /**
     * 在httpHeader上设值
     * @param httpRequest
     */
    private void setExtHeaders(HttpRequest httpRequest){
        Map<String,List<String>> extContextMap = SystemContext.getExtContextMap();
        if(extContextMap != null){
            // The allow-list is split on commas with no trimming, so entries must equal context
            // keys exactly; with the property unset, the default text is the only entry.
            String extHeaders = ProperitesContainer.provider().getProperty("soa.server.ext.allowedHeaders","false");
            if(org.springframework.util.StringUtils.hasText(extHeaders)){
                String[] extHeadersArray = extHeaders.split(",");
                Set<String> extHeadersSet = new HashSet<>(Arrays.asList(extHeadersArray));
                extContextMap.forEach((key, value) -> {
                    if(extHeadersSet.contains(key)){
                        httpRequest.getHeaders().put(key, value);
                    }
                });
            }
        }
    }

    /**
     * 在httpHeader上设值，系统自带的通用参数
     * @param httpRequest
     */
    private void setSystemContextHeader(HttpRequest httpRequest) {
        Map<String, String> contextMap = SystemContext.getContextMap();
        if (contextMap != null) {
            // The whole context map travels as one JSON string in a single header value; a null
            // map sends no header.
            httpRequest.getHeaders().put("System-Context", Collections.singletonList(JSON.toJSONString(contextMap)));
        }
    }

    private String getValueFromConfig(String key) {
        return ProperitesContainer.client().getProperty(key);
    }
}
