// Stand-in for the HTTP client library's response object (what HttpFormRequester.sendRequest
// returns): the body text behind e().e(), and the headers by name through a(name).
package d;

import java.util.Map;

public class aa {
	final Body body;
	final Map<String, String> headers;

	/** headers: name -> value (null allowed, then there are none). */
	public aa(String body, Map<String, String> headers) {
		this.body = new Body(body);
		this.headers = headers;
	}

	public Body e() {
		return body;
	}

	/** The header's value, whatever the case of its name; null if absent. */
	public String a(String name) {
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if (header.getKey() != null && header.getKey().equalsIgnoreCase(name))
					return header.getValue();
			}
		}
		return null;
	}

	public static class Body {
		final String text;

		Body(String text) {
			this.text = text;
		}

		public String e() {
			return text;
		}
	}
}
