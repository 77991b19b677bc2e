package com.calvatro.soa.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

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
     * 本机局域网 IPv4 地址：优先取已启用网卡上的内网地址（site-local），其次任一非回环 IPv4 地址，
     * 都没有时取 InetAddress.getLocalHost()。结果只计算一次。
     */
    public static String getLocalhostIp() {
        if (localhostIp == null) {
            localhostIp = findLocalhostIp();
        }
        return localhostIp;
    }

    private static String findLocalhostIp() {
        String candidate = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) {
                        continue;
                    }
                    if (address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                    if (candidate == null) {
                        candidate = address.getHostAddress();
                    }
                }
            }
            if (candidate == null) {
                candidate = InetAddress.getLocalHost().getHostAddress();
            }
        } catch (Exception e) {
            logger.error("soa can not get local ip", e);
            candidate = "127.0.0.1";
        }
        return candidate;
    }
}
