/*
 * Batches log lines for one background sender thread: log queues a line under the pending Vector's
 * lock and wakes the thread, which drains everything queued, prefixes each line with the source
 * name, and POSTs the batch. init sets the source and URL and starts that thread, so it must run
 * once before lines are sent; lines logged earlier wait in the queue.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends log lines to the log server: a thread POSTs the lines queued so far as text, one
 * "source line" per row.
 */
public final class NetLogSink implements Runnable {
    private String source;
    private String url;
    private final Vector pending = new Vector();

    public final void init(String dbName, String loggerUrl) {
        source = dbName;
        url = loggerUrl;
        new Thread(this).start();
    }

    public final void log(String line) {
        synchronized (pending) {
            pending.addElement(line);
            pending.notify();
        }
    }

    public final void run() {
        while (true) {
            StringBuffer body = new StringBuffer();
            synchronized (pending) {
                // A loop rather than one wait, so a wakeup with nothing queued waits again; an
                // interrupt ends the thread for good.
                while (pending.isEmpty()) {
                    try {
                        pending.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                for (int i = 0; i < pending.size(); i++) {
                    body.append(source).append(' ').append(pending.elementAt(i)).append('\n');
                }
                // The queue is emptied while still holding the lock, so lines added during the
                // post below go into the next batch and none are lost.
                pending.removeAllElements();
            }
            // Posting happens outside the lock, so callers of log never wait on the network.
            post(body.toString());
        }
    }

    /** Failures are printed, not logged, so they do not feed the queue again. */
    private void post(String body) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain; charset=ISO-8859-1");
            OutputStream out = connection.openOutputStream();
            out.write(body.getBytes("ISO-8859-1"));
            out.close();
            // Reading the response code makes the request complete; the code itself is not used.
            connection.getResponseCode();
        } catch (Throwable t) {
            System.out.println("NetLogSink: cannot send log lines to " + url + ": " + t);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable t) {
                // nothing more to do
            }
        }
    }
}
