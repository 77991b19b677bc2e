/*
 * Finds the local IPv4 address once and caches it.
 */
package com.calvatro.soa.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本机网络信息
 */
public class SystemUtil {

    private static final Logger logger = LoggerFactory.getLogger(SystemUtil.class);

    private static volatile String localhostIp;

    private SystemUtil() {
    }

    /**
     * 本机局域网 IPv4 地址，不限网段：由 caddy 的 SystemUtil 查找（优先内网地址，其次任一非回环 IPv4 地址，
     * 都没有时取 InetAddress.getLocalHost()），失败时为 127.0.0.1。结果只计算一次。
     */
    public static String getLocalhostIp() {
        // Not locked: several threads on first use may each run the lookup, and the last result
        // stored is kept; volatile makes the stored string visible to all.
        if (localhostIp == null) {
            localhostIp = findLocalhostIp();
        }
        return localhostIp;
    }

    private static String findLocalhostIp() {
        try {
            return com.calvatro.architecture.caddy.common.utils.SystemUtil.getLocalHostLANAddress(null).getHostAddress();
        } catch (Exception e) {
            logger.error("soa can not get local ip", e);
            // The fallback is cached too, so a failed lookup is not retried until restart.
            return "127.0.0.1";
        }
    }
}
