/*
 * Holds the https and helper routines that the other network classes share. httpsSend opens a
 * connection, applies trustDevice and addHeaders, writes the body, and reads the reply through
 * readAll into SharedState.replyBuffers. UrlTextFetcher reuses trustDevice, addBasicAuth,
 * isLocalAddress and readAll, and WebSocketClient reuses trustingContext. Each call opens and
 * disconnects its own connection; the only shared state is the static replyBuffers array that
 * httpsSend appends to.
 */
package com.ixveren.myav.http;

import android.util.Base64;

import com.ixveren.myav.SharedState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Posts a body to a device over https and keeps its reply. Devices on the local network answer
 * with self-signed certificates, so for them the certificate and host name are not checked.
 */
public class HttpsSender {

	/**
	 * POSTs body to "https://" + host + path and appends the reply body to
	 * SharedState.replyBuffers[index] when that buffer exists. headers are "name,@value" joined by
	 * "%@", as for MyAV.sendHttp; "NOHEADERS" sends none and a "NOREPLY" entry leaves the reply
	 * unread. LL (the button's buttons[h][4]) is taken for the same call shape as MyAV.sendHttp,
	 * which does not use it either. contentType, when not null, is sent as Content-Type. Returns
	 * the reply, or null when the request failed or no reply was read.
	 */
	public String httpsSend(String host, String path, String body, String headers, int index, int LL, String contentType) {
		String result = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL("https://" + host + path).openConnection();
			// Called before the connection opens, so the factory and verifier are in place when
			// getOutputStream connects.
			trustDevice(connection);
			// Allows 5 s to connect and 10 s per read. A timeout is an IOException, which leaves
			// result null.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			if (contentType != null)
				connection.setRequestProperty("Content-Type", contentType);
			// Request properties must be set before getOutputStream opens the connection, so the
			// headers go in here.
			boolean expectReply = addHeaders(connection, headers);
			// A null body still sends a POST with zero bytes.
			byte[] data = (body == null ? "" : body).getBytes("UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();
			// The status is read even when NOREPLY is set; it chooses which stream holds the
			// reply.
			int code = connection.getResponseCode();
			if (expectReply) {
				// At status 400 and above getInputStream throws, so the error stream is read
				// instead. It can be null when there is no body, which gives "".
				InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
				result = in == null ? "" : readAll(in);
				// These checks make index -1, an index past the end, or an unset slot skip the
				// append, while the reply is still returned.
				if (index >= 0 && index < SharedState.replyBuffers.length && SharedState.replyBuffers[index] != null) {
					SharedState.replyBuffers[index].append(result);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return result;
	}

	/**
	 * Adds "name,@value" headers joined by "%@". Returns false when a "NOREPLY" entry asks for the
	 * reply to be left unread. An entry without ",@" is skipped.
	 */
	static boolean addHeaders(HttpURLConnection connection, String headers) {
		boolean expectReply = true;
		// A length of 0 or 1 counts as no headers. Anything starting with "NOHEADERS" is skipped
		// whole, so "NOHEADERS%@NOREPLY" still returns true.
		if (headers == null || headers.length() <= 1 || headers.startsWith("NOHEADERS"))
			return expectReply;
		// Example: "Accept,@text/xml%@NOREPLY%@X" sets Accept to text/xml, drops "X" for lacking
		// ",@", and returns false.
		for (String header : headers.split("%@")) {
			if (header.equals("NOREPLY")) {
				expectReply = false;
				continue;
			}
			String[] nameValue = header.split(",@", 2);
			if (nameValue.length == 2)
				connection.setRequestProperty(nameValue[0], nameValue[1]);
		}
		return expectReply;
	}

	/**
	 * Sends user and password as preemptive Basic authorization; nothing when user is null.
	 */
	static void addBasicAuth(HttpURLConnection connection, String user, String password) {
		if (user == null)
			return;
		// A null password is sent as empty, so user "admin" encodes "admin:".
		String pair = user + ":" + (password == null ? "" : password);
		try {
			// NO_WRAP keeps the Base64 on one line; the default flags would add a line break
			// inside the header value.
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(pair.getBytes("UTF-8"), Base64.NO_WRAP));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets an https connection accept any certificate and host name: used only for devices on the
	 * local network, which have self-signed certificates.
	 */
	static void trustDevice(HttpURLConnection connection) {
		// A plain http connection is left unchanged.
		if (!(connection instanceof HttpsURLConnection))
			return;
		try {
			((HttpsURLConnection) connection).setSSLSocketFactory(trustingContext().getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A TLS context that accepts any certificate, for devices' self-signed ones.
	 */
	public static SSLContext trustingContext() throws Exception {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// The empty check methods accept every chain, and getAcceptedIssuers returns an empty
		// array rather than null.
		sslContext.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, new SecureRandom());
		return sslContext;
	}

	/**
	 * True for "localhost" and for a literal loopback, link-local or private address. A name is
	 * never looked up.
	 */
	static boolean isLocalAddress(String host) {
		if (host == null)
			return false;
		if (host.equalsIgnoreCase("localhost"))
			return true;
		if (!host.matches("[0-9.]+") && !host.contains(":"))
			return false;
		try {
			InetAddress address = InetAddress.getByName(host);
			// Site-local covers 10/8, 172.16/12 and 192.168/16, and link-local covers 169.254/16.
			return address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the stream to its end in 4 KB chunks, closes it, and decodes all the bytes as UTF-8
	 * whatever charset the reply declares.
	 */
	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
