/*
 * Builds an OkHttp POST from "name,@value" strings: params become form fields, headers become
 * request headers, and an optional Basic credential is added. The call then runs synchronously on
 * the caller's thread with a new OkHttpClient each time.
 */
package com.ixveren.myav.http;

import java.io.IOException;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a url-encoded form with OkHttp and hands back its Response.
 */
public class HttpFormRequester {

	/**
	 * POSTs params ("name,@value" each) to url as a url-encoded form. headers are "name,@value"
	 * entries and may be null; user with password, when user is not null, go as Basic
	 * authorization. Returns the reply (an error status's too), or null when no reply came.
	 */
	public Response sendRequest(String url, List<String> headers, List<String> params, String user, String password) {
		FormBody.Builder form = new FormBody.Builder();
		if (params != null) {
			for (String param : params) {
				if (param == null)
					continue;
				// The limit of 2 splits only at the first ",@", so "q,@a,@b" gives field q the
				// value "a,@b". A param without ",@" still becomes a field with an empty value,
				// whereas such a header is skipped.
				String[] nameValue = param.split(",@", 2);
				form.add(nameValue[0], nameValue.length == 2 ? nameValue[1] : "");
			}
		}
		Request.Builder request = new Request.Builder().url(url).post(form.build());
		if (headers != null) {
			for (String header : headers) {
				if (header == null)
					continue;
				String[] nameValue = header.split(",@", 2);
				if (nameValue.length == 2)
					request.header(nameValue[0], nameValue[1]);
			}
		}
		if (user != null)
			request.header("Authorization", Credentials.basic(user, password));
		try {
			// execute blocks until the reply headers arrive. The caller owns the returned Response
			// and its body.
			return new OkHttpClient().newCall(request.build()).execute();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
