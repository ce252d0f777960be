/*
 * Sends one HTTP GET with Apache HttpClient on an AsyncTask background thread and returns the body
 * of a 200 response as a String, or null on any failure. The String params are positional: URL,
 * index into SharedState.replyBuffers, header spec, and an optional timeout in milliseconds. A
 * successful body is both returned and appended to the chosen reply buffer, so callers can read it
 * from either place. Bad URLs, non-200 statuses and I/O errors are swallowed and show up only as a
 * null result.
 */
package com.ixveren.myav;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequestTask extends AsyncTask {

	/**
	 * Cleared by a NOREPLY entry in the header spec. The request is then sent without reading the
	 * response, so the result stays null.
	 */
	Boolean expectReply = true;

	// params: URL, reply buffer index, headers, optional timeout in ms
	protected String sendRequest(String... params) {
		String result = null;
		String myURL = params[0];
		// Used when params has only three entries or the fourth is null or empty.
		String connectTimeout = "800";
		String myHeader = params[2];
		if (params.length > 3) {
			String timeoutParam = params[3];
			if (timeoutParam != null && timeoutParam.length() > 0)
				connectTimeout = timeoutParam;
		}

		// Has a timeout. Default 800 ms.
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = Integer.parseInt(connectTimeout);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the timeout for waiting for data.
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// The read timeout equals the connect timeout, so "1500" gives 1500 ms for each.
		int timeoutSocket = timeoutConnection;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet getRequest = null;
		URI url = null;
		try {
			url = new URI(myURL);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		// A URISyntaxException leaves url null, which skips the request and returns null.
		if (url != null) {
			getRequest = new HttpGet(url);
			getRequest.setParams(httpParameters);
			// Header spec: pairs are joined by "%@", and name and value are split by ",@". For
			// "Accept,@text/xml%@NOREPLY" one Accept header is added and expectReply turns false.
			// Specs shorter than two characters or starting with NOHEADERS add nothing.
			if (myHeader != null && myHeader.length() > 1
					&& !myHeader.startsWith("NOHEADERS")) {
				// Multiple headers are separated by %@
				// NOREPLY is for send only
				if (myHeader.contains("%@")) {
					String[] headers = myHeader.split("%@");
					for (String header : headers) {
						String[] temp = header.split(",@");
						if (temp[0].equals("NOREPLY"))
							expectReply = false;
						else
							getRequest.addHeader(temp[0], temp[1]);
					}
				} else {
					String[] temp = myHeader.split(",@");
					getRequest.addHeader(temp[0], temp[1]);
				}
			}
			try {
				if (!expectReply) {
					System.out.println("read==no reply=before");
					httpClient.execute(getRequest);
					System.out.println("read==no reply=after");
				} else {
					HttpResponse httpResponse = httpClient.execute(getRequest);
					StatusLine statusLine = httpResponse.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					if (statusCode == 200) {
						HttpEntity entity = httpResponse.getEntity();
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						entity.writeTo(body);
						result = body.toString();
						try {
							body.close();
						} catch (ClientProtocolException e) {
						}
					} else {
						// Closing the content releases the connection. The thrown IOException is
						// caught below, leaving result null.
						httpResponse.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			httpClient.getConnectionManager().shutdown();
			if (result != null && params[1] != null
					&& params[1].length() != 0
					&& SharedState.replyBuffers != null) {
				// The body lands in a reply buffer only when params[1] is a non-empty index and
				// that slot already holds a StringBuilder, so callers must allocate the slot
				// first.
				int pos = Integer.parseInt(params[1]);
				if (pos < 21) {
					if (SharedState.replyBuffers[pos] != null) {
						SharedState.replyBuffers[pos].append(result);
					}
				}
			}
		}
		return (result);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return sendRequest((String[]) params);
	}
}
