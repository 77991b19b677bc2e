// Stand-in for the maker's caddy library (com.calvatro.architecture.caddy.SystemContext): the
// per-thread system context carried between services; not the real library.
package com.calvatro.architecture.caddy;

import java.util.List;
import java.util.Map;

/**
 * 当前线程的系统上下文: the context map travels as the System-Context header / Dubbo attachment,
 * the extension map holds the allowed extra headers. Both belong to the current thread only.
 */
public final class SystemContext {

    private static final ThreadLocal<Map<String, String>> CONTEXT_MAP = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, List<String>>> EXT_CONTEXT_MAP = new ThreadLocal<>();

    private SystemContext() {
    }

    /**
     * @return the map set on this thread, or null when none was set since the last clean
     */
    public static Map<String, String> getContextMap() {
        return CONTEXT_MAP.get();
    }

    public static void setContextMap(Map<String, String> contextMap) {
        CONTEXT_MAP.set(contextMap);
    }

    /**
     * @return the extension headers set on this thread, or null when none were set
     */
    public static Map<String, List<String>> getExtContextMap() {
        return EXT_CONTEXT_MAP.get();
    }

    public static void setExtContextMap(Map<String, List<String>> extContextMap) {
        EXT_CONTEXT_MAP.set(extContextMap);
    }

    /**
     * Drops both maps from this thread, so a pooled thread starts the next request empty.
     */
    public static void clean() {
        CONTEXT_MAP.remove();
        EXT_CONTEXT_MAP.remove();
    }
}
