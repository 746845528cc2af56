package net.zenlevik.vpn;

import android.util.Log;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Holds one original host and port plus the virtual IP and port returned for its proxy entry.
 */
class SocketRedirect {
    private String mOriginalHost;
    private int mOriginalPort;
    private String mVirtualIp;
    private int mVirtualPort;
    private int mError;

    // init empty entry with no original host and port
    public SocketRedirect() {
        mOriginalPort = 0;
        mOriginalHost = new String();
    }

    // take a specific original host and port
    public SocketRedirect(String host, int port) {
        // The port is byte-swapped before storage, so callers pass it in network byte order.
        mOriginalPort = portNet2Host(port);
        mOriginalHost = host;
    }

    /*
     * create a redirect entry of a specific original host and port, return redirect TCP socket
     */
    public static SocketRedirect getTCPSocketRedirect(String rhost, int rport) {
        SocketRedirect sock = new SocketRedirect(rhost, rport);
        sock.createTCPProxyEntry();
        return sock;
    }

    /*
     * create a redirect entry of a specific original host and port, return redirect UDP socket
     */
    static SocketRedirect getUDPScoketRedirect(String rhost, int rport) {
        SocketRedirect sock = new SocketRedirect(rhost, rport);
        sock.createUDPProxyEntry();
        return sock;
    }

    /* create TCP socket redirect entry
     * update mVirtualIp and mVirtualPort
     */
    public SocketRedirect createTCPProxyEntry() {
        InetAddress ipAddr = null;
        int virtualIpInt = 0;

        // The result array holds the error code, the virtual IPv4 address as an int, then the
        // virtual port.
        int[] res = NativeLib.tcpProxyEntryCreate(mOriginalHost, mOriginalPort);
        mError = res[0];
        virtualIpInt = res[1];

        try {
            // ByteBuffer writes big-endian, so the int 0x0A000001 becomes 10.0.0.1.
            ipAddr = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(virtualIpInt).array());
        } catch (Exception e) {
            Log.d("NativeLib_TAG", "exception:" + e);
        }

        mVirtualIp = ipAddr.getHostAddress();
        mVirtualPort = res[2];

        Log.d("NativeLib_TAG", "<TCP> vip:vport = " + mVirtualIp + ":" + mVirtualPort);

        return this;
    }

    /* create UDP socket redirect entry
     * update UDP socket Virtual Port and Virtual IP
     */
    SocketRedirect createUDPProxyEntry() {
        InetAddress ipAddr = null;
        int virtualIpInt = 0;

        // Same result layout as the TCP entry.
        int[] res = NativeLib.udpProxyEntryCreate(mOriginalHost, mOriginalPort);
        mError = res[0];
        virtualIpInt = res[1];

        try {
            ipAddr = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(virtualIpInt).array());
        } catch (Exception e) {
            Log.d("NativeLib_TAG", "exception:" + e);
        }

        mVirtualIp = ipAddr.getHostAddress();
        mVirtualPort = res[2];

        Log.d("NativeLib_TAG", "<UDP> vip:vport = " + mVirtualIp + ":" + mVirtualPort);

        return this;
    }


    // get port in Host mode
    public int getVirtualPort() {
        return mVirtualPort;
    }

    // get ip in Host mode
    public String getVirtualIp() { return mVirtualIp; }

    // get error num
    int getError() { return mError; }

    // convert port to host port
    public static int portNet2Host(int port_net) {
        // Only the low 16 bits are kept and their two bytes are swapped, e.g. 0x5000 gives 80.
        short port = (short) port_net;
        byte[] bport = toLH(port);
        ByteBuffer bb = ByteBuffer.wrap(bport);
        // read unsigned, so swapped values of 0x8000 and above stay positive, e.g. 0x0080 gives 32768.
        return bb.getShort() & 0xffff;
    }

    // short --> 2 bytes, low byte first
    public static byte[] toLH(short n) {
        byte[] b = new byte[2];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        return b;
    }
}
