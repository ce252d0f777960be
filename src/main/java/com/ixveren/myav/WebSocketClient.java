/*
 * Wraps an org.java_websocket client so callers deal only with the nested WebSocketListener. The
 * constructor copies the NameValuePair headers into a map and builds an anonymous library client
 * whose callbacks forward to the listener. For a wss address it also installs a socket factory
 * from HttpsSender.trustingContext. After construction the caller uses connect, then send and
 * disconnect, and every listener call arrives on the library's thread.
 */
package com.ixveren.myav;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;

import com.ixveren.myav.http.HttpsSender;

import org.apache.http.NameValuePair;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A web socket to one device, backed by org.java_websocket. connect returns at once; the
 * listener's callbacks run on the library's own thread. A wss address is a device on the local
 * network with a self-signed certificate, so its certificate and host name are not checked.
 */
public class WebSocketClient {

	/**
	 * The callbacks a caller receives. onClose drops the library's remote flag, so a listener
	 * cannot tell which side closed.
	 */
	public interface WebSocketListener {
		public void onOpen();
		public void onMessage(String message);
		public void onBinary(byte[] data);
		public void onClose(int code, String reason);
		public void onError(Exception error);
	}

	/**
	 * There is one library client per wrapper, made in the constructor; connect, send and
	 * disconnect all forward to it.
	 */
	private final org.java_websocket.client.WebSocketClient socket;

	/**
	 * Each header is sent with the opening handshake; a later one of the same name replaces an
	 * earlier one. headers may be null.
	 */
	public WebSocketClient(URI uri, final WebSocketListener listener, List<NameValuePair> headers) {
		Map<String, String> httpHeaders = new HashMap<String, String>();
		if (headers != null) {
			for (NameValuePair header : headers) {
				httpHeaders.put(header.getName(), header.getValue());
			}
		}
		socket = new org.java_websocket.client.WebSocketClient(uri, httpHeaders) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				listener.onOpen();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				// remaining() sizes the copy from the buffer's current position, and get advances
				// past it, so the listener gets exactly the unread frame bytes; 12 bytes remaining
				// gives a 12-byte array.
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				listener.onBinary(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				listener.onClose(code, reason);
			}

			@Override
			public void onError(Exception error) {
				listener.onError(error);
			}

			@Override
			protected void onSetSSLParameters(SSLParameters parameters) {
				// no host name check for a device's self-signed certificate
			}
		};
		// Only a wss scheme, in any letter case, gets the trusting factory; a ws address keeps the
		// library's default socket.
		if ("wss".equalsIgnoreCase(uri.getScheme())) {
			try {
				// If building the context throws, the trace is printed and the socket keeps its
				// default factory.
				socket.setSocketFactory(HttpsSender.trustingContext().getSocketFactory());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts connecting on a background thread and returns at once; onOpen or onError follows.
	 */
	public void connect() {
		socket.connect();
	}

	/**
	 * Sends one text frame. Text sent while the socket is not open is dropped.
	 */
	public void send(String text) {
		// The library throws a RuntimeException when sending on a socket that is not open;
		// catching it keeps the caller's thread going and only prints the dropped text.
		try {
			socket.send(text);
		} catch (RuntimeException e) {
			System.out.println("websocket not open, dropped: " + text);
		}
	}

	/**
	 * Starts the closing handshake; onClose follows once it ends.
	 */
	public void disconnect() {
		socket.close();
	}
}
