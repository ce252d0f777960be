package com.ixveren.myav.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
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
		StringBuilder form = new StringBuilder();
		try {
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
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ArrayList<List<String>> reply = new UrlTextFetcher().fetchBodyAndHeaders(form.toString(), url, headers,
				"application/x-www-form-urlencoded; charset=UTF-8", "POST", user, password);
		if (reply == null)
			return null;
		Map<String, String> replyHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String line : reply.get(1)) {
			String[] nameValue = line.split(": ", 2);
			replyHeaders.put(nameValue[0], nameValue.length == 2 ? nameValue[1] : "");
		}
		return new aa(reply.get(0).get(0), replyHeaders);
	}
}
