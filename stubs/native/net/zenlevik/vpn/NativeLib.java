// Stand-in for the native VPN library (its JNI class NativeLib): plain Java, no tunnel.
// A proxy entry's virtual address is the original host's own IPv4 address and the same port.
package net.zenlevik.vpn;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

class NativeLib {
    // the entry could not be created: the host has no IPv4 address
    private static final int ERR_RESOLVE = -1;

    private NativeLib() {
    }

    /*
     * create a TCP proxy entry for host:port (port in host order)
     * return {error, virtual IPv4 as a big-endian int, virtual port}
     */
    static int[] tcpProxyEntryCreate(String host, int port) {
        return proxyEntryCreate(host, port);
    }

    /*
     * create a UDP proxy entry, same result layout as the TCP entry
     */
    static int[] udpProxyEntryCreate(String host, int port) {
        return proxyEntryCreate(host, port);
    }

    private static int[] proxyEntryCreate(String host, int port) {
        try {
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                if (addr instanceof Inet4Address) {
                    byte[] b = addr.getAddress();
                    int vip = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
                    return new int[] { 0, vip, port };
                }
            }
        } catch (UnknownHostException e) {
            // falls through to the error entry
        }
        return new int[] { ERR_RESOLVE, 0, 0 };
    }
}
