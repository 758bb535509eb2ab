/*
 * Sends one HTTP POST through a ProxyConnection and streams the key/value pairs of the reply to a
 * PairCallback. The steps run in a fixed order: open the proxy, copy the headers, call
 * beforeRequest, set POST, connect to the target, call afterConnect, require status 200, then
 * parse the body with KeyValueParser. The input stream and the connection are closed in the
 * finally block, including when the status check throws.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class PostRequester {

	/**
	 * When true, every step is logged; the URLs, a bad status and each received field are logged
	 * regardless.
	 */
	public static boolean debugEnabled = false;

	public static void postRequest(String url, String proxyUrl,
			Hashtable httpHeaders, PairCallback callback) throws Exception,
			IOException, InterruptedException {

		ProxyConnection con = new ProxyConnection();

		InputStream in = null;

		try {

			Log.log(0, new StringBuffer().append("Proxy url: ")
					.append(proxyUrl).toString());

			Log.log(0, new StringBuffer().append("WAP url: ")
					.append(url).toString());

			con.open(proxyUrl);

			if (debugEnabled) {
				Log.log(0, new StringBuffer().append(
						"Opened Proxy connection to: ").append(proxyUrl)
						.toString());
			}
			// Null headers are allowed; every key and value must be a String or the casts fail.
			if (httpHeaders != null) {
				Enumeration keys;
				for (keys = httpHeaders.keys(); keys.hasMoreElements();) {
					String key = (String) keys.nextElement();
					String value = (String) httpHeaders.get(key);
					if (debugEnabled) {
						Log.log(0, new StringBuffer().append(
								"Setting request property: ")
								.append(key).append(", ").append(value)
								.toString());
					}
					con.setRequestProperty(key, value);
				}
			}
			if (debugEnabled) {
				Log.log(0, "Finished setting request properties");
			}

			callback.beforeRequest();

			con.setRequestMethod("POST");
			if (debugEnabled) {
				Log.log(0, "Set request method to POST");
			}
			con.connect(url);
			if (debugEnabled) {
				Log.log(0, new StringBuffer().append(
						"Connected to target URL: ").append(url)
						.toString());
			}
			callback.afterConnect();

			int code = con.responseCode;

			if (debugEnabled) {
				Log.log(0, new StringBuffer().append(
						"Got response code: ").append(code).toString());

			}

			// Any status other than 200 is logged and thrown as IOException before the body is
			// read.
			if (HttpConnection.HTTP_OK != code) {

				Log.log(3, new StringBuffer().append(
						"Unexpected HTTP response:").append(code).toString());

				throw new IOException(new StringBuffer().append(
						"HTTP response code: ").append(code).toString());
			}

			if (debugEnabled) {
				Log.log(0, "Getting encoding");
			}
			String encoding = con.getEncoding();
			if (debugEnabled) {
				Log.log(0, new StringBuffer().append(
						"Encoding: ").append(encoding).toString());
			}
			in = con.inputStream;

			Log.log(0, "Opening input stream");
			// Wrapper that logs each pair and forwards it to the caller; its beforeRequest and
			// afterConnect are empty, so those hooks reach the caller only through the direct
			// calls above.
			PairCallback fieldListener = new PairCallback() {

				private final PairCallback target = callback;

				public final void onPair(String key, String value) throws Exception {

					Log.log(0, new StringBuffer().append(
							"Receiving field: ").append(key).append(
							", ").append(value).toString());

					target.onPair(key, value);

				}

				public final void beforeRequest() {
				}

				public final void afterConnect() {
				}
			};
			new KeyValueParser();
			if (debugEnabled) {
				Log.log(0, "Parsing auth response");
			}
			KeyValueParser.parse(in, encoding, fieldListener);

		} finally {
			if (in != null) {
				in.close();
			}
			con.close();

		}
	}
}
