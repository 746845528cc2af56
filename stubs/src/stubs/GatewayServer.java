// Stand-in for the VPN gateway (AG) that SecurityManager.certValidate logs in to: a TLS server on
// 127.0.0.1 that requires a client certificate issued by the backend stand-in's CA, completes the
// handshake and closes. JDK only; its server certificate is made with keytool and signed by that CA.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class GatewayServer {
    // the backend stand-in's CA keystore: alias and password
    private static final String CA_ALIAS = "ca";
    private static final String CA_PASSWORD = "changeit";
    private static final String PASSWORD = "changeit";

    private final SSLServerSocket mServerSocket;
    private final File mWorkDir;

    private GatewayServer(SSLServerSocket serverSocket, File workDir) {
        mServerSocket = serverSocket;
        mWorkDir = workDir;
    }

    /**
     * Starts the gateway on 127.0.0.1:port (0 = a free port) with a server certificate signed by
     * the CA in caKeyStore, trusting only that CA for client certificates.
     */
    public static GatewayServer start(int port, File caKeyStore) throws IOException, GeneralSecurityException {
        File dir = Files.createTempDirectory("gateway").toFile();
        String keyStore = new File(dir, "gateway.p12").getPath();
        String csr = new File(dir, "gateway.csr").getPath();
        String cert = new File(dir, "gateway.cer").getPath();
        String caCert = new File(dir, "ca.cer").getPath();
        String ca = caKeyStore.getPath();

        BackendServer.keytool(null, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1, OU=Gateway", "-validity", "3650",
                "-keystore", keyStore, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        BackendServer.keytool(null, "-certreq", "-alias", "gateway", "-keystore", keyStore, "-storepass", PASSWORD, "-file", csr);
        BackendServer.keytool(null, "-gencert", "-alias", CA_ALIAS, "-keystore", ca, "-storepass", CA_PASSWORD,
                "-infile", csr, "-outfile", cert, "-validity", "3650", "-ext", "SAN=ip:127.0.0.1", "-rfc");
        BackendServer.keytool(null, "-exportcert", "-alias", CA_ALIAS, "-keystore", ca, "-storepass", CA_PASSWORD, "-file", caCert, "-rfc");
        // the CA first, so the signed reply can be chained to it
        BackendServer.keytool(null, "-importcert", "-alias", CA_ALIAS, "-file", caCert, "-keystore", keyStore,
                "-storepass", PASSWORD, "-noprompt");
        BackendServer.keytool(null, "-importcert", "-alias", "gateway", "-file", cert, "-keystore", keyStore,
                "-storepass", PASSWORD, "-noprompt");

        KeyStore serverStore = load(new File(keyStore), PASSWORD);
        KeyStore caStore = load(caKeyStore, CA_PASSWORD);
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry(CA_ALIAS, caStore.getCertificate(CA_ALIAS));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverStore, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        SSLServerSocket serverSocket = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket.setNeedClientAuth(true);

        final GatewayServer server = new GatewayServer(serverSocket, dir);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "GatewayServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public void stop() {
        try {
            mServerSocket.close();
        } catch (IOException e) {
            // already closed
        }
        File[] files = mWorkDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        mWorkDir.delete();
    }

    private void acceptLoop() {
        while (true) {
            SSLSocket socket;
            try {
                socket = (SSLSocket) mServerSocket.accept();
            } catch (SocketException e) {
                return; // stopped
            } catch (IOException e) {
                continue;
            }
            try {
                socket.setSoTimeout(15000);
                // throws when the client sends no certificate or one the CA did not issue
                socket.startHandshake();
            } catch (IOException e) {
                System.err.println("GatewayServer: handshake refused: " + e);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    private static KeyStore load(File file, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        try {
            store.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        return store;
    }
}
