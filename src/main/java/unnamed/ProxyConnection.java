/*
 * Calls must come in order: open if a proxy is used, then setRequestMethod and setRequestProperty,
 * then connect, and only after that getEncoding, inputStream and close. Method and headers are
 * only buffered until connect, which opens the HttpConnection, applies them and waits for the
 * response code; inputStream stays null unless the code is 200.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * An HTTP request made through an optional proxy: properties and method are kept until connect,
 * which sends the request (to the proxy when one was opened) and reads the response code.
 */
public final class ProxyConnection {
    public int responseCode = -1;
    public InputStream inputStream = null;
    private String proxyUrl = null;
    private String method = HttpConnection.GET;
    private Hashtable properties = new Hashtable();
    private HttpConnection connection = null;

    public final void open(String proxy) {
        proxyUrl = proxy;
    }

    public final void setRequestProperty(String key, String value) {
        properties.put(key, value);
    }

    public final void setRequestMethod(String requestMethod) {
        method = requestMethod;
    }

    public final void connect(String url) throws IOException {
        // With a proxy set, the request goes to the proxy URL and url is not used.
        connection = (HttpConnection) Connector.open(proxyUrl != null ? proxyUrl : url);
        connection.setRequestMethod(method);
        for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            connection.setRequestProperty(key, (String) properties.get(key));
        }
        // responseCode keeps -1 when connect throws before this point.
        responseCode = connection.getResponseCode();
        if (responseCode == HttpConnection.HTTP_OK) {
            inputStream = connection.openInputStream();
        }
    }

    /** The charset of the response's content type, or null. */
    public final String getEncoding() {
        String type = connection == null ? null : connection.getType();
        int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        if (at < 0) {
            return null;
        }
        // For "text/html; Charset=UTF-8; q=1" the search finds the lowercased "charset=", takes
        // "UTF-8; q=1" and cuts at ';', giving "UTF-8".
        String charset = type.substring(at + 8).trim();
        int end = charset.indexOf(';');
        return end < 0 ? charset : charset.substring(0, end).trim();
    }

    public final void close() throws IOException {
        if (connection != null) {
            connection.close();
            // Cleared so a second close does nothing.
            connection = null;
        }
    }
}
