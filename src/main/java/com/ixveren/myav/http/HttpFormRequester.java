package com.ixveren.myav.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import d.aa;

/**
 * Posts a url-encoded form and hands back the reply as a d.aa.
 */
public class HttpFormRequester {

	/**
	 * POSTs params ("name,@value" each, url-encoded as name=value joined by "&") to url as
	 * application/x-www-form-urlencoded. headers are "name,@value" entries and may be null; user
	 * with password, when user is not null, go as Basic authorization. The reply's body (an error
	 * status's body too) and headers go into the returned aa, whose header names match in any
	 * case. Returns null when no reply came. An https address on the local network may have a
	 * self-signed certificate, which is accepted.
	 */
	public aa sendRequest(String url, List<String> headers, List<String> params, String user, String password) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			if (params != null) {
				for (String param : params) {
					if (param == null)
						continue;
					String[] nameValue = param.split(",@", 2);
					if (form.length() > 0)
						form.append('&');
					form.append(URLEncoder.encode(nameValue[0], "UTF-8")).append('=');
					if (nameValue.length == 2)
						form.append(URLEncoder.encode(nameValue[1], "UTF-8"));
				}
			}
			byte[] data = form.toString().getBytes("UTF-8");

			URL address = new URL(url);
			connection = (HttpURLConnection) address.openConnection();
			if (HttpsSender.isLocalAddress(address.getHost()))
				HttpsSender.trustDevice(connection);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (headers != null) {
				for (String header : headers) {
					if (header == null)
						continue;
					String[] nameValue = header.split(",@", 2);
					if (nameValue.length == 2)
						connection.setRequestProperty(nameValue[0], nameValue[1]);
				}
			}
			HttpsSender.addBasicAuth(connection, user, password);
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();

			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = in == null ? "" : HttpsSender.readAll(in);
			Map<String, String> replyHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (String name : connection.getHeaderFields().keySet()) {
				if (name != null)
					replyHeaders.put(name, connection.getHeaderField(name));
			}
			return new aa(body, replyHeaders);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
