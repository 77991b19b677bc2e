// Stand-in for the maker's caddy library (com.calvatro.architecture.caddy.common.utils
// .SystemUtil): finds this host's LAN address; not the real library.
package com.calvatro.architecture.caddy.common.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;

/**
 * 本机网络信息.
 */
public final class SystemUtil {

    private SystemUtil() {
    }

    /**
     * The IPv4 address of an up, non-loopback interface. With vlans given (address prefixes such as
     * "10.20.", blank entries ignored) the address must start with one of them; without, a
     * site-local address is preferred over any other.
     *
     * @throws UnknownHostException when no address fits the vlans
     */
    public static InetAddress getLocalHostLANAddress(Collection<String> vlans) throws UnknownHostException, SocketException {
        boolean anyVlan = false;
        if (vlans != null) {
            for (String vlan : vlans) {
                anyVlan |= vlan != null && !vlan.trim().isEmpty();
            }
        }
        InetAddress candidate = null;
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isUp() || nif.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) {
                    continue;
                }
                if (anyVlan) {
                    for (String vlan : vlans) {
                        if (vlan != null && !vlan.trim().isEmpty() && address.getHostAddress().startsWith(vlan.trim())) {
                            return address;
                        }
                    }
                } else if (address.isSiteLocalAddress()) {
                    return address;
                } else if (candidate == null) {
                    candidate = address;
                }
            }
        }
        if (anyVlan) {
            throw new UnknownHostException("no local address in vlans " + vlans);
        }
        return candidate != null ? candidate : InetAddress.getLocalHost();
    }
}
