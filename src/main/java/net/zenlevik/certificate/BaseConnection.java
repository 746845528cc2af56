/*
 * Sends one HTTP request built from a server address and a path, and wraps the outcome in a
 * Response. request formats the URL from BASE_URL and applies the timeouts, an optional body,
 * caller headers and an optional cookie. It then reads the whole reply, unzipping gzip, and
 * returns it either as UTF-8 text or as raw bytes. Network-like failures set the Response's
 * network-error flag. A missing authentication challenge becomes status 401. An odd header count
 * or a malformed URL returns null. append grows the read buffer one chunk at a time.
 */
package net.zenlevik.certificate;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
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
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

class BaseConnection
{
	public static final String	HTTP_METHOD_GET		  = "GET";
	public static final String	HTTP_METHOD_HEAD	  = "HEAD";
	public static final String	HTTP_METHOD_POST	  = "POST";
	public static final String	HTTP_METHOD_PUT		  = "PUT";
	public static final String	HTTP_COOKIE			  = "Cookie";
	public static final String	HTTP_SET_COOKIE		  = "Set-Cookie";
	public static final String	BASE_URL			  = "http://%s%s";

	private static final String	 Tag					 = "BaseConnection";
	/**
	 * Milliseconds; the same value is used for the connect and read timeouts.
	 */
	private static final int   	 CONN_TIMEOUT 			 = 20000;
	private static final int   	 READ_TIMEOUT 			 = 20000;

	private Context mContext;
	public BaseConnection(){
		
	}
	
	public BaseConnection(Context c)
	{
		mContext = c;
	}
	
	private SSLSocketFactory initSslSocketFactory() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		}};

		SSLContext sc;
		SSLSocketFactory socketFactory = null;
		try {
			sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, null);
			socketFactory = sc.getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			Log.e(Tag, e.getMessage()+"");
			e.printStackTrace();
		} catch (KeyManagementException e) {
			Log.e(Tag, e.getMessage()+"");
			e.printStackTrace();
		}
		
		return socketFactory;
	}

	
	@SuppressWarnings("resource")
	public Response request(String server, String method, String url, String cookie, String content, List<String> headers, boolean readByteArray) {
		// A missing address is reported as a network error with status 0, not as null.
		if(server == null || server.length() < 1){
			LogUtils.Logd(Tag, "server address not set");
			return new Response(0, null, true);
		}
		
		if(headers != null){
			int size = headers.size();
			// Headers are read as name-value pairs, so an odd count cannot be split, and request
			// returns null. Callers must check for that.
			if(size % 2 != 0){
				LogUtils.Logd(Tag, "the name-value of properties doesn't match");
				return null;
			}
		}
		
		URL aURL = null;
		String tmpUrl = String.format(BASE_URL, server, url.startsWith("/")? url:"/" + url);
		try{
			// Passing the text through URI and toASCIIString escapes non-ASCII characters before
			// the URL is built.
			URI aURI = new URI(tmpUrl);
			tmpUrl = aURI.toASCIIString();
			aURL = new URL(tmpUrl);
		} catch (MalformedURLException e1) {
			Log.e(Tag, "MalformedURLException "+e1.getMessage());
			return null;
		}catch (URISyntaxException e1) {
			Log.e(Tag, "URISyntaxException "+e1.getMessage());
			return null;
		}
		
		boolean hasOutput = false;
		HttpURLConnection httpConn = null;
		
		int status = 0;
		BufferedInputStream bufferedIn = null;
		BufferedOutputStream bufferedOut = null;
		// This setter is static, so it affects every HttpURLConnection in the process. A redirect
		// comes back as its own 3xx status.
		HttpsURLConnection.setFollowRedirects(false);
		// A body is sent only for PUT or POST with non-null content. Other methods ignore content.
		if((method.equalsIgnoreCase(HTTP_METHOD_PUT) || method.equalsIgnoreCase(HTTP_METHOD_POST)) && content != null){
			hasOutput = true;
		}
		try {
			
			URLConnection connection = aURL.openConnection();
			if(tmpUrl.startsWith("https://")) {
				HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
				httpsConn.setSSLSocketFactory(initSslSocketFactory());
				httpsConn.setHostnameVerifier(new HostnameVerifier()   
				{				
					@Override
					public boolean verify(String hostname, SSLSession session) 
					{
						return true;
					}
				});
				httpConn = httpsConn;
			} else {
				httpConn = (HttpURLConnection) connection;				
			}
			
			httpConn = (HttpURLConnection)aURL.openConnection();
			httpConn.setRequestMethod(method);
			httpConn.setConnectTimeout(CONN_TIMEOUT);
			httpConn.setReadTimeout(READ_TIMEOUT);
			httpConn.setDoInput(true);
			byte[]body = null;
			if(hasOutput){
				// getBytes uses the platform default charset, and Content-Length counts those
				// bytes, not characters.
				body = content.getBytes();
				httpConn.setDoOutput(true);
				httpConn.setRequestProperty("Content-Length", String.valueOf(body.length));
			}
			if(headers != null && headers.size() > 0){
				for(int i = 0; i< headers.size(); i +=2){
					String name = headers.get(i);
					String value = headers.get(i+1);
					httpConn.setRequestProperty(name, value);
				}
			}
	        // These are set after the caller's headers, so they replace any Accept-Encoding or
	        // Cookie the caller passed.
	        httpConn.setRequestProperty("Accept-Encoding", "deflate, gzip");
			if(cookie!= null && cookie.length() > 0){
				httpConn.setRequestProperty(HTTP_COOKIE, cookie);
			}
			if(hasOutput){
				bufferedOut = new BufferedOutputStream(httpConn.getOutputStream());
				bufferedOut.write(body);
				bufferedOut.flush();
			}
			// The status is read before getInputStream. For error statuses, getInputStream throws,
			// and unless the message matches below, request falls through to Response(status) with
			// this code.
			status = httpConn.getResponseCode();
			bufferedIn = new BufferedInputStream(httpConn.getInputStream());
			String contentEncoding = httpConn.getContentEncoding();
			InputStream responseInputStream;
			// Only gzip is unwrapped. Any other encoding is read as it arrives.
			if ("gzip".equalsIgnoreCase(contentEncoding)) {
				responseInputStream = new GZIPInputStream(bufferedIn);
			} else {
				responseInputStream = bufferedIn;
			}
			if(responseInputStream != null)
			{
				byte[] buf = new byte[4096];
				int nRead = 0;
				try {
					byte[] total = null;
					int totalSize = 0;
					CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
					StringBuilder sb = new StringBuilder();
					// Each read of up to 4096 bytes copies everything read so far into a new
					// array. Example: 10000 bytes arrive as chunks of 4096, 4096 and 1808.
					while ((nRead = responseInputStream.read(buf, 0, buf.length)) != -1)
					{
						total = append(total, 0, totalSize, buf, 0, nRead);
						totalSize += nRead;
					}
					// An empty body leaves total null, so the Response carries only the status,
					// with no entity and no headers.
					Response response = new Response(status);
					if (total != null){
						if(readByteArray){
							response = new Response(status, total);
						}else{
							ByteBuffer bb = ByteBuffer.wrap(total, 0, total.length);
							// The decoder reports malformed UTF-8 by throwing a
							// CharacterCodingException, an IOException. The catch below turns that
							// into a network-error Response that keeps the status.
							CharBuffer cb = decoder.decode(bb);
							sb.append(cb, 0, cb.length());
							response = new Response(status, sb.toString());
						}
						// Headers are copied only when the body is non-empty. Otherwise
						// getHeaderField returns null for every name.
						response.setHeaderFields(httpConn.getHeaderFields());
					}
					return response;
				} catch (IOException e) {
					Log.e(Tag, "IOException "+e.getClass()+"\n"+e.getMessage());
					return new Response(status, null, true);
				}finally{
					
					if (null != responseInputStream)
					{
						responseInputStream.close();
					}
				}
			}
		} catch (IOException e1) {
			String err = e1.getMessage();
			Log.e(Tag, "IOException e1 "+e1.getClass()+"\n"+e1.getMessage());
			// The match uses the lowercased message. Example: "...ECONNRESET..." becomes
			// "econnreset" and yields status 0 with the network flag set. Other IOExceptions fall
			// through to Response(status), which is 0 if the failure came before a response code.
			if(err != null){
				err = err.toLowerCase();
				if(err.contains("no authentication challenges found")){
					return new Response(401);
				}
				if(err.contains("enetunreach") || err.contains("timedout") || err.contains("i/o error") ||
					err.contains("econnreset") || err.contains("ssl handshake aborted")) {
					return new Response(0, null, true);
				}
			}

		}finally{
			// Close errors are only logged. disconnect also runs when request returns from inside
			// the try.
			if(bufferedOut != null){
				try {
					bufferedOut.close();
				} catch (IOException e) {
					Log.e(Tag, "close output stream "+e.getMessage());
				}
			}
			if (httpConn != null)
			{
				httpConn.disconnect ();
			}
		}
		return new Response(status);
	}
	
	/**
	 * This inner class is not static, so each instance is tied to the BaseConnection that built
	 * it. request fills either the entity or the byte buffer, never both.
	 */
	public class Response{
		private int mStatusCode;
		private String mEntity;
		private boolean mNetworkErrored = false;
		private Map<String, List<String>> mHeaderFields;
		private byte[] mBuffer;
		
		public Response(int statusCode) {
			mStatusCode = statusCode;
		}
		public Response(int statusCode, String entity) {
			mStatusCode = statusCode;
			mEntity = entity;
		}
		
		public Response(int statusCode, String entity, boolean networkErrorOccured) {
			mStatusCode = statusCode;
			mEntity = entity;
			mNetworkErrored = networkErrorOccured;
		}
		
		/**
		 * The array is cloned, so later writes to the caller's array do not reach this Response.
		 */
		public Response(int statusCode, byte[] buf) {
			mStatusCode = statusCode;
			mBuffer = buf.clone();
		}
		
		private void setHeaderFields(Map<String, List<String>> headerFields){
			// Copying into a HashMap makes name lookups case-sensitive.
			mHeaderFields = new HashMap<String, List<String>>(headerFields);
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
		 * Returns the first value for the name, or null when no headers were stored or the name is
		 * absent.
		 */
		public String getHeaderField(String name){
			String field = null;
			if(mHeaderFields != null){
				List<String> values = mHeaderFields.get(name);
				if(values != null && values.size() > 0){
					field = values.get(0);
				}
			}
			
			return field;
		}
		
		public byte[] getByteBuffer(){
			return mBuffer;
		}
	}
	
	/**
	 * The result has length aDataLength + aMoreLength, and a null source leaves its part
	 * zero-filled. Example: lengths 4096 and 100 give 4196 bytes, with aMore starting at index
	 * 4096.
	 */
	public static byte[] append(byte[] aData, int aDataOffset, int aDataLength, byte[] aMore, int aMoreOffset, int aMoreLength)
	{
		byte[] result = new byte[aDataLength + aMoreLength];
		if (aData != null)
		{
			System.arraycopy(aData, aDataOffset, result, 0, aDataLength);
		}
		if (aMore != null)
		{
			System.arraycopy(aMore, aMoreOffset, result, aDataLength, aMoreLength);
		}

		return result;
	}
}
