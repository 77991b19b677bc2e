package com.calvatro.soa.cloud.util;

public class HttpPathUtils {
    /**
     * Collapses repeated slashes: "//a///b" becomes "/a/b".
     */
    public static String requestUri(String uri) {
        return uri.replaceAll("/+", "/");
    }

    /**
     * The scheme is prepended after collapsing, so its own "//" is preserved.
     */
    public static String requestUrl(String scheme, String uri) {
        return scheme + requestUri(uri);
    }

    public static String requestUrl(String uri) {
        return requestUrl("http://", uri);
    }

}
