/*
 * Declares abstract hooks for VPN connection states, configuration, login, device registration and
 * socket protection. A concrete subclass in this package must implement them all, returning int
 * codes or strings.
 */
package net.zenlevik.vpn;

abstract class NativeCallback {
    abstract int onVpnConfigRequest(String clientCfg);

    abstract int onVpnConnectFailed(int error);

    abstract int onVpnConnected();

    abstract int onVpnConnecting();

    abstract String onVpnDevReg(String postStr);

    abstract int onVpnDisconnected(int check);

    abstract int onVpnDisconnecting();

    abstract String onVpnLogin(String postStr);

    abstract int onVpnProtect(int socket);

    abstract int onVpnReconnecting();
}
