package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A task thread that runs execute() over one stream connection to the gateway and answers the
 * callbacks of SyncProtocol.syncContacts. Cancelling closes the connection, so a blocked read
 * ends at once; checkCancelled throws at the next step.
 */
public abstract class NetworkTask extends Thread implements ContactSyncCallback {
    private static NetworkTask running = null;

    public boolean cancelled = false;
    private StreamConnection connection = null;
    private InputStream in = null;
    private OutputStream out = null;

    public abstract void execute();

    public final void run() {
        synchronized (NetworkTask.class) {
            running = this;
        }
        try {
            execute();
        } finally {
            synchronized (NetworkTask.class) {
                if (running == this) {
                    running = null;
                }
            }
        }
    }

    /** Cancels the task that is running, if any. */
    public static void cancelRunning() {
        NetworkTask task;
        synchronized (NetworkTask.class) {
            task = running;
        }
        if (task != null) {
            task.cancelled = true;
            task.closeConnection();
        }
    }

    public final void checkCancelled() throws InterruptedException {
        if (cancelled) {
            throw new InterruptedException("Cancelled");
        }
    }

    /** url is a socket:// address. */
    public final void openConnection(String url) throws IOException {
        connection = (StreamConnection) Connector.open(url);
    }

    public final synchronized InputStream getInputStream() throws IOException {
        if (in == null) {
            in = connection.openInputStream();
        }
        return in;
    }

    public final synchronized OutputStream getOutputStream() throws IOException {
        if (out == null) {
            out = connection.openOutputStream();
        }
        return out;
    }

    public final synchronized void closeConnection() {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            Log.log(3, "Cannot close connection: " + e);
        }
        in = null;
        out = null;
        connection = null;
    }
}
