/*
 * Sends HTTP or HTTPS requests to the store server whose address comes from GlobalSettings, and
 * wraps each outcome in a Response carrying a status code, a decoded text or raw byte body, and
 * the response headers. Every request overload ends in the seven-argument request, which builds
 * the URL, applies caller headers and the Authentication cookie, writes any body, reads and
 * gunzips the reply, and maps network failures to status 0 with the error flag set. Redirects are
 * not followed, so a 302 pointing at a login page is caught by handleNeedLogin. The static helpers
 * build full URLs and concatenate byte arrays while the body is read.
 */
package com.zenlevik.appstore;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.zenlevik.launcher.GlobalSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class BaseConnection {
    private static final String Tag = "BaseConnection";
    /**
     * Used only to open the login screen; with the no-argument constructor it stays null, so a
     * login redirect is detected but no screen is shown.
     */
    private Context mContext;

    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";

    /**
     * The address and suburl are joined with no separator, so suburl must bring its own leading
     * slash when one is needed.
     */
    public static final String BASE_URL = "%s%s";

    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_HEAD = "HEAD";
    public static final String HTTP_METHOD_PUT = "PUT";
    public static final String HTTP_METHOD_POST = "POST";

    public static final String HTTP_COOKIE = "Cookie";
    public static final String HTTP_SET_COOKIE = "Set-Cookie";

    /**
     * Default connect timeout, which callers can replace through the timeout argument; the read
     * timeout is always READ_TIMEOUT.
     */
    private static final int CONN_TIMEOUT = 20 * 1000; // 20s
    private static final int READ_TIMEOUT = 20 * 1000; // 20s

    public BaseConnection() {
    }

    public BaseConnection(Context context) {
        mContext = context;
    }

    /**
     * Inner class, so it can only be created through a BaseConnection instance. Status 0 with the
     * error flag set means the server was not reached or no address is configured.
     */
    public class Response {
        private int mStatusCode;
        private String mEntity;
        private boolean mNetworkErrored = false;

        private byte[] mBuffer;

        private Map<String, List<String>> mHeaderFields;

        /**
         * Copies the map so later use of the connection does not affect it; lookups are by exact
         * key.
         */
        private void setHeaderFields(Map<String, List<String>> headers) {
            mHeaderFields = new HashMap<String, List<String>>(headers);
        }

        public Response(int statusCode) {
            this.mStatusCode = statusCode;
        }

        public Response(int statusCode, String entity) {
            this.mStatusCode = statusCode;
            this.mEntity = entity;
        }

        public Response(int statusCode, String entity, boolean networkErrored) {
            this.mStatusCode = statusCode;
            this.mEntity = entity;
            this.mNetworkErrored = networkErrored;
        }

        /**
         * A binary response keeps a private copy of the bytes, and mEntity stays null.
         */
        public Response(int statusCode, byte[] entity) {
            this.mStatusCode = statusCode;
            this.mBuffer = entity.clone();
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public String getEntity() {
            return mEntity;
        }

        public boolean networkErrorOccured() {
            return mNetworkErrored;
        }

        /**
         * Returns only the first value when a header repeats, and null when headers were never
         * stored, which is the case for empty bodies and error responses.
         */
        public String getHeaderField(String key) {
            String value = null;

            if (mHeaderFields != null) {
                List<String> values = mHeaderFields.get(key);
                if (values != null && values.size() > 0) {
                    value = values.get(0);
                }
            }

            return value;
        }

        /**
         * Returns the stored array itself, or null for text responses.
         */
        public byte[] getByteBuffer() {
            return mBuffer;
        }
    }

    /**
     * Passing null managers uses the platform defaults. Returns null if the TLS context cannot be
     * created.
     */
    private SSLSocketFactory initSslSocketFactory() {
        SSLSocketFactory sf = null;

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // null: the platform's default trust managers check the server's certificate chain
            sslContext.init(null, null, null);
            sf = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            Log.e(Tag, "" + e.getMessage());
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Log.e(Tag, "" + e.getMessage());
            e.printStackTrace();
        }

        return sf;
    }

    /**
     * Uses the default connect timeout, with direct chosen by the caller.
     */
    public Response request(String method, String suburl, String body, List<String> headers,
            boolean isBinaryResponse, boolean direct) {
        return request(method, suburl, body, headers, isBinaryResponse, CONN_TIMEOUT, direct);
    }

    /**
     * Uses the default connect timeout and builds the URL from the configured server address.
     */
    public Response request(String method, String suburl, String body, List<String> headers,
            boolean isBinaryResponse) {
        return request(method, suburl, body, headers, isBinaryResponse, CONN_TIMEOUT);
    }

    /**
     * Builds the URL from the configured server address, using the given connect timeout.
     */
    public Response request(String method, String suburl, String body, List<String> headers,
            boolean isBinaryResponse, int timeout) {
        return request(method, suburl, body, headers, isBinaryResponse, timeout, false);
    }

    /**
     * Returns null when headers are unpaired or the URL is invalid; every other outcome yields a
     * Response. If direct is set, suburl must already be a full URL.
     */
    public Response request(String method, String suburl, String body, List<String> headers,
            boolean isBinaryResponse, int timeout, boolean direct) {
        Response ret = null;

        String url = GlobalSettings.getInstance().getAddress();
        // Checked even for direct requests, so nothing is sent until a server address is
        // configured.
        if (null == url || url.length() < 1) {
            LogUtils.Logd(Tag, "server address not set");
            ret = new Response(0, null, true);
            return ret;
        }

        // Headers are a flat list of name, value pairs, e.g. ["Accept", "text/plain"], so an odd
        // count cannot be split into pairs.
        if (headers != null && headers.size() % 2 != 0) { // should be even
            LogUtils.Logd(Tag, "the name-value of properties doesn't match");
            return ret;
        }

        url = null;
        try {
            if (direct) {
                url = suburl;
            } else {
                url = BaseConnection.getCompleteURL(suburl);
            }

            // toASCIIString percent-encodes any non-ASCII characters so that URL accepts them.
            URI uriObj = new URI(url);
            url = uriObj.toASCIIString();

            // validates the URL before connecting
            new URL(url);
        } catch (MalformedURLException e) {
            Log.e(Tag, "MalformedURLException " + e.getMessage());
            return ret;
        } catch (URISyntaxException e) {
            Log.e(Tag, "URISyntaxException " + e.getMessage());
            return ret;
        }

        boolean hasOutput = false;
        HttpURLConnection conn = null;
        // This static setter affects every HttpURLConnection in the process, not only this
        // request.
        HttpsURLConnection.setFollowRedirects(false);
        // Only PUT and POST with a non-null body send a request body; other methods ignore body.
        if (method.equalsIgnoreCase(HTTP_METHOD_PUT) || method.equalsIgnoreCase(HTTP_METHOD_POST)) {
            if (body != null) {
                hasOutput = true;
            }
        }

        int statusCode = 0;
        String ioErrorMsg = null;
        byte[] data = null;
        BufferedOutputStream out = null;
        try {
            URL urlObj = new URL(url);

            URLConnection uconn = urlObj.openConnection();

            if (url.startsWith(HTTPS_PREFIX)) {
                HttpsURLConnection httpsconn = ((HttpsURLConnection) uconn);

                SSLSocketFactory sf = initSslSocketFactory();
                httpsconn.setSSLSocketFactory(sf);
                httpsconn.setHostnameVerifier(new HostnameVerifier() {

                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });

                conn = httpsconn;
            } else {
                conn = ((HttpURLConnection) uconn);
            }

            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoInput(true);

            if (hasOutput) {
                // getBytes uses the platform default charset, and Content-Length counts those
                // bytes, not characters.
                data = body.getBytes();
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            }

            if (headers != null) {
                String name = null;
                String value = null;
                for (int i = 0; i < headers.size(); i += 2) {
                    name = headers.get(i);
                    value = headers.get(i + 1);
                    conn.setRequestProperty(name, value);
                }
            }

            // Set after the caller's headers, so these values replace any caller-supplied
            // Accept-Encoding or Cookie header.
            conn.setRequestProperty("Accept-Encoding", "deflate, gzip");
            String cookie = Authentication.getInstance().getCookie();
            if (cookie != null && cookie.length() > 0) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (hasOutput) {
                out = new BufferedOutputStream(conn.getOutputStream());
                out.write(data);
                out.flush();

            }

            // Sends the request if it has not been sent yet. A 302 comes back here as is because
            // redirects are off.
            statusCode = conn.getResponseCode();
            handleNeedLogin(statusCode, conn);

            // For error statuses (400 and up) getInputStream throws, so those replies go to the
            // outer catch and usually return Response(statusCode) with no body.
            InputStream stream = new BufferedInputStream(conn.getInputStream());
            InputStream readStream = stream;
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                readStream = new GZIPInputStream(stream);
            }
            if (readStream != null) {
                byte[] buffer = new byte[4096];
                data = null;
                try {
                    CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
                    StringBuilder buf = new StringBuilder();
                    // Each chunk is copied onto everything read so far, e.g. reads of 4096 and
                    // then 100 bytes give arrays of 4096 and then 4196 bytes.
                    for (int resSize = 0; (resSize = readStream.read(buffer, 0, buffer.length)) != -1;) {
                        data = BaseConnection.append(data, 0, (data == null) ? 0 : data.length,
                                buffer, 0, resSize);
                    }

                    // An empty body leaves this status-only Response, without headers.
                    ret = new Response(statusCode);
                    if (data != null) {
                        if (isBinaryResponse) {
                            ret = new Response(statusCode, data);
                        } else {
                            ByteBuffer dataBuf = ByteBuffer.wrap(data, 0, data.length);
                            // A decoder from newDecoder reports malformed UTF-8 as a
                            // CharacterCodingException, which the catch below turns into a
                            // network-error response.
                            CharBuffer outBuf = decoder.decode(dataBuf);
                            buf.append(outBuf, 0, outBuf.length());
                            ret = new Response(statusCode, buf.toString());
                        }
                        ret.setHeaderFields(conn.getHeaderFields());
                    }
                } catch (IOException e) {
                    Log.e(Tag, "IOException " + e.getClass() + "\n" + e.getMessage());
                    // Any failure while reading or decoding keeps the status code but sets the
                    // error flag and drops partial data.
                    ret = new Response(statusCode, null, true);
                } finally {
                    if (readStream != null) {
                        readStream.close();
                    }
                }
            }
        } catch (IOException e1) {
            // Timeouts are reported as status 0 with the error flag. The finally block still runs
            // after this return.
            if (e1 instanceof SocketTimeoutException) {
                ret = new Response(0, null, true);
                return ret;
            }

            ioErrorMsg = e1.getMessage();
            Log.e(Tag, "IOException e1 " + e1.getClass() + "\n" + e1.getMessage());

            // Sorts failures by their lower-cased message: the authentication-challenge text maps
            // to 401, connection-level messages map to status 0 with the error flag, and anything
            // else keeps the status read so far (0 if none was received).
            if (ioErrorMsg != null) {
                ioErrorMsg = ioErrorMsg.toLowerCase();
                if (ioErrorMsg.contains("no authentication challenges found")) {
                    ret = new Response(401);
                } else if (ioErrorMsg.contains("enetunreach")
                        || ioErrorMsg.contains("timedout") || ioErrorMsg.contains("i/o error")
                        || ioErrorMsg.contains("econnreset")
                        || ioErrorMsg.contains("ssl handshake aborted")) {
                    ret = new Response(0, null, true);
                } else {
                    ret = new Response(statusCode);
                }
            } else {
                ret = new Response(statusCode);
            }
        } finally {
            // Runs on every path, including the early timeout return, so the output stream is
            // closed and the connection released.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(Tag, "close output stream " + e.getMessage());
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }

    /**
     * Detects a temporary redirect whose Location contains login.html and opens the login screen
     * when a Context is available. Returns true only in that case.
     */
    private boolean handleNeedLogin(int statusCode, HttpURLConnection conn) {
        if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            String lastRedirectUrl = conn.getHeaderField("Location");
            if (lastRedirectUrl != null && lastRedirectUrl.contains("login.html")) {
                if (mContext != null) {
                    LoginActivity.startLoginActivity(mContext);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new array made of src[srcPos..srcPos+srcLen) followed by
     * dst[dstPos..dstPos+dstLen). A null array contributes nothing, but its length still sizes the
     * result. In request, src is the data read so far and dst the latest chunk.
     */
    public static byte[] append(byte[] src, int srcPos, int srcLen, byte[] dst, int dstPos,
            int dstLen) {
        byte[] ret = new byte[srcLen + dstLen];
        if (src != null) {
            System.arraycopy(src, srcPos, ret, 0, srcLen);
        }
        if (dst != null) {
            System.arraycopy(dst, dstPos, ret, srcLen, dstLen);
        }
        return ret;
    }

    public static String getCompleteURL(String suburl) {
        String url = String.format(BaseConnection.BASE_URL, GlobalSettings.getInstance()
                .getAddress(), suburl);

        String lowerUrl = url.toLowerCase();
        if (!lowerUrl.startsWith(HTTP_PREFIX) && !lowerUrl.startsWith(HTTPS_PREFIX)) {
            url = HTTP_PREFIX + url;
        }

        return url;
    }

    /**
     * Encodes only the last path segment, since Uri.encode with no allowed characters would also
     * escape the slashes. For example, "files/my app.apk" becomes "files/my%20app.apk". Without
     * any slash, the whole suburl is encoded.
     */
    public static String getCompleteURLWithFileNameEncoded(String suburl) {
        int pos = suburl.lastIndexOf('/');
        String fileName, prefix;
        String fixedSuburl;
        if (pos == -1) {
            fixedSuburl = Uri.encode(suburl, null);
        } else {
            prefix = suburl.substring(0, pos + 1);
            fileName = suburl.substring(pos + 1);
            fixedSuburl = prefix + Uri.encode(fileName, null);
        }
        String url = String.format(BaseConnection.BASE_URL, GlobalSettings.getInstance()
                .getAddress(), fixedSuburl);

        String lowerUrl = url.toLowerCase();
        if (!lowerUrl.startsWith(HTTP_PREFIX) && !lowerUrl.startsWith(HTTPS_PREFIX)) {
            url = HTTP_PREFIX + url;
        }

        return url;
    }
}
