/*
 * Performs one HttpURLConnection request and packs the reply into a two-item list: item 0 holds
 * the body text and item 1 the header lines. It borrows HttpsSender's helpers: isLocalAddress
 * decides whether trustDevice applies, addBasicAuth sets the credential, and readAll drains the
 * stream. Every call opens and disconnects its own connection.
 */
package com.ixveren.myav.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fetches a URL's text together with the reply's headers.
 */
public class UrlTextFetcher {

	/**
	 * Sends method (GET when null) to url, with body when not null. headers are "name,@value"
	 * entries (null for none; an entry without ",@" is skipped), contentType when not null is sent
	 * as Content-Type, and user with password as Basic authorization when user is not null.
	 * Returns [[body], [header lines "Name: value"]], where an error status still gives its body,
	 * or null when no reply came (bad url, no connection, timeout). An https address on the local
	 * network may have a self-signed certificate, which is accepted.
	 */
	public ArrayList<List<String>> fetchBodyAndHeaders(String body, String url, List<String> headers, String contentType, String method, String user, String password) {
		HttpURLConnection connection = null;
		try {
			URL address = new URL(url);
			connection = (HttpURLConnection) address.openConnection();
			// Only localhost or a literal local address gets the trusting factory; a named host
			// keeps the default certificate checks.
			if (HttpsSender.isLocalAddress(address.getHost()))
				HttpsSender.trustDevice(connection);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			// An unknown method name makes setRequestMethod throw ProtocolException, an
			// IOException, so the call returns null.
			connection.setRequestMethod(method == null ? "GET" : method);
			if (contentType != null)
				connection.setRequestProperty("Content-Type", contentType);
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
			// setDoOutput is set only when there is a body, because with it HttpURLConnection
			// turns a GET into a POST.
			if (body != null) {
				byte[] data = body.getBytes("UTF-8");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(data);
				out.close();
			}
			int code = connection.getResponseCode();
			// From status 400 up the error stream carries the body; when it is null the body part
			// is "".
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String text = in == null ? "" : HttpsSender.readAll(in);

			List<String> bodyPart = new ArrayList<String>();
			bodyPart.add(text);
			List<String> headerLines = new ArrayList<String>();
			// Each value of a repeated header gets its own line, so two Set-Cookie values give two
			// "Set-Cookie: ..." lines, in the map's order.
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				if (field.getKey() == null)
					continue; // the status line
				for (String value : field.getValue()) {
					headerLines.add(field.getKey() + ": " + value);
				}
			}
			ArrayList<List<String>> result = new ArrayList<List<String>>();
			result.add(bodyPart);
			result.add(headerLines);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
