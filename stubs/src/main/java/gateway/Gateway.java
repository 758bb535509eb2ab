// Stand-in for the operator's backup gateway: the real gateway server cannot be had, so this small
// Java SE program answers the phone in its place, from plain text files.
//
// Usage: java -cp stubs.jar gateway.Gateway <dataDir> [syncPort=17900] [httpPort=17901]
// It binds 127.0.0.1 only: the sync gateway on syncPort (TCP, one request a connection), and
// HTTP on httpPort with POST /wap (WAP authentication) and POST /log (network logging).
//
// Data dir (plain text, UTF-8 except log.txt; read when needed, written as they change, so an
// operator can read a run afterwards and edit the files between syncs; '#' starts a comment line):
//
//   config.txt     key=value lines:
//                    max_contacts=500        above this many contacts in a backup, a sync answers
//                                            "phonebook full" (flag 0x2000) and sends no ADDs
//                    language_account=cblanguage, language_pin=PIN_PLACEHOLDER
//                                            the account and PIN of the language list request
//   accounts.txt   one account a line, written by the gateway:
//                    <account> pin=<PIN> subid=<subscriber id> msisdn=<digits> lang=<language>
//                      version=<app version> token=<schedule token> next=<next sync millis>
//                      created=<time> checkin=<time> sync=<time>
//                  The account is the phone number digits. Setup (15) adds a line with a random
//                  4-digit PIN; check-in (18) keeps the "version:token:next" it receives.
//   devices.txt    device sheets: a [default] section and a [<device name>] section per device,
//                  key=value lines. A device gets the [default] lines, then its own section's
//                  (a key given again replaces the default). Sent at check-in as key and value
//                  on alternating lines joined by "\n".
//   languages.txt  <code>=<display name> lines, in the order offered (sent in ISO-8859-1).
//   backup-<account>.txt  the account's backup, written at each sync. One section a contact:
//                    [contact 3]                       3: the gateway's own id (sent with an ADD)
//                    phone_id = 12                     the phone's record id; empty: never on the
//                                                      phone, so the next sync ADDs it
//                    mark =                            update or delete: the next sync sends the
//                                                      contact's fields as an UPDATE, or a DELETE
//                    name = ...                        the name string the phone sends (optional)
//                    device_data = 0a0b                the phone's device data in hex (optional)
//                    field 0 (NAME given) = John       a field by protocol index 0..42; the text
//                    field 20 (TEL preferred) = 555    in brackets is only a comment
//                  In values "\n" is a new line and "\\" a backslash. To add a contact by hand,
//                  write "[contact]" and its field lines. To change one, edit its fields and set
//                  "mark = update"; to delete one, set "mark = delete".
//   log.txt        appended: the lines POSTed to /log ("<source> <log line>"), and the gateway's
//                  own lines ("gateway <text>"), ISO-8859-1. Everything logged is printed too.
//
// A contact sync (16) stores the phone's contacts in the backup (the phone's values win for an
// unmarked contact), then sends: an UPDATE or DELETE for each marked contact the phone still
// uploads (the mark is then cleared, a deleted contact removed; a marked contact the phone no
// longer has is ADDed again, or for delete just removed), and an ADD for each contact with no
// phone_id. The phone's ids of the added contacts, acknowledged after the answer, are written as
// their phone_id. The phone uploads its whole phonebook at each sync; a backed-up contact the
// phone no longer uploads is kept in the backup.
//
// Wire (big-endian; strings are ISO-8859-1 bytes ended by one zero byte):
//   request  int header length (including itself), int type, strings account, PIN, device id,
//            "deviceName:language", then optional language, new password,
//            "appVersion:syncToken:nextSyncMillis" (each only when set); int flags; the body.
//   answer   int 8, int type; for a negative type, or type 0 of 15 and 18, a string follows.
//   15 setup     -> 0 + the new PIN, or -11 (exists)
//   18 check-in  -> 0 + the device sheet, or -8 (unknown account), -2 (wrong PIN)
//   11 languages body short priority, int value, short 0 -> 0, string device name, data header
//                (short 2, int count, int max, int flags 0), per language: ushort record size,
//                ushort record id, string code, string display name, ushort 0 questions; short 0
//   16 sync      body data header (short 1, int count, int max, int flags), the contacts (short
//                length, long field bits, long record id, a string per set bit 0..42 in order,
//                the name string always, then short 0, or short n, n-2 data bytes, short 0),
//                short 0 -> 3, string device name, data header (short 1, int count, int max,
//                int flags: 0x2000 phonebook full), the changes (short length, long field bits
//                | 1L<<62 ADD | 1L<<61 DELETE (neither: UPDATE), long record id, a string per
//                set bit, short 0), short 0; or -8, -2
//   other types  -> -1 + explanation
//   After the answer the gateway reads until the phone closes: shorts of 10 or more are
//   heartbeats; a short under 10 is an acknowledgement or status code (logged), followed by one
//   long per added contact: the phone's record id, in the order the ADDs were sent.
//
// HTTP POST /wap: the request headers MSISDN (required, else 403), SUBID, DEVICETYPE; answers
//   200 "SUBID=<subid of the account with that msisdn, else 00001+digits>,MSISDN=<digits>,
//   DEVICETYPE=<as sent, else unknown>" (',' '=' '\' escaped by '\').
// HTTP POST /log: a text/plain ISO-8859-1 body of "<source> <log line>\n" lines; appended to
//   log.txt, printed, answered 200.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The gateway stand-in: the sync gateway over TCP and the WAP and log endpoints over HTTP. */
public final class Gateway {

    private final DataFiles files;
    private final ServerSocket syncServer;
    private final HttpServer httpServer;
    private final ExecutorService httpThreads;
    private final Set<Socket> openSockets = new HashSet<>();
    private volatile boolean stopped;

    private Gateway(DataFiles files, ServerSocket syncServer, HttpServer httpServer, ExecutorService httpThreads) {
        this.files = files;
        this.syncServer = syncServer;
        this.httpServer = httpServer;
        this.httpThreads = httpThreads;
    }

    /**
     * Starts the gateway on 127.0.0.1 and returns once both ports listen. Port 0 picks a free
     * port; syncPort() and httpPort() tell the bound ones.
     */
    public static Gateway start(File dataDir, int syncPort, int httpPort) throws IOException {
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IOException("cannot create the data dir " + dataDir);
        }
        DataFiles files = new DataFiles(dataDir);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket syncServer = new ServerSocket(syncPort, 50, loopback);
        HttpServer httpServer;
        try {
            httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        } catch (IOException e) {
            syncServer.close();
            throw e;
        }
        ExecutorService httpThreads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway-http");
            t.setDaemon(true);
            return t;
        });
        Gateway g = new Gateway(files, syncServer, httpServer, httpThreads);
        httpServer.createContext("/wap", g::wap);
        httpServer.createContext("/log", g::log);
        httpServer.setExecutor(httpThreads);
        httpServer.start();
        Thread accept = new Thread(g::acceptLoop, "gateway-sync");
        accept.setDaemon(true);
        accept.start();
        files.log("listening on 127.0.0.1:" + g.syncPort() + " (sync) and 127.0.0.1:" + g.httpPort()
                + " (/wap, /log), data in " + dataDir);
        return g;
    }

    public int syncPort() {
        return syncServer.getLocalPort();
    }

    public int httpPort() {
        return httpServer.getAddress().getPort();
    }

    /** Stops listening and closes the connections still open. */
    public void stop() {
        stopped = true;
        try {
            syncServer.close();
        } catch (IOException e) {
            // closing anyway
        }
        httpServer.stop(0);
        httpThreads.shutdownNow();
        synchronized (openSockets) {
            for (Socket s : openSockets) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
            openSockets.clear();
        }
        files.log("stopped");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java gateway.Gateway <dataDir> [syncPort=17900] [httpPort=17901]");
            System.exit(2);
        }
        int syncPort = args.length > 1 ? Integer.parseInt(args[1]) : 17900;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 17901;
        start(new File(args[0]), syncPort, httpPort);
        // runs until killed
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }

    // ---- sync gateway ----

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = syncServer.accept();
                synchronized (openSockets) {
                    if (stopped) {
                        s.close();
                        return;
                    }
                    openSockets.add(s);
                }
                Thread t = new Thread(new SyncSession(this, s, files), "gateway-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) {
                    files.log("accept failed: " + e);
                }
            }
        }
    }

    void closed(Socket s) {
        synchronized (openSockets) {
            openSockets.remove(s);
        }
    }

    // ---- HTTP ----

    /** WAP authentication: SUBID, MSISDN and DEVICETYPE computed from the headers and accounts. */
    private void wap(HttpExchange ex) throws IOException {
        try {
            readBody(ex);
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "POST only");
                return;
            }
            String msisdn = DataFiles.digits(ex.getRequestHeaders().getFirst("MSISDN"));
            if (msisdn.length() == 0) {
                files.log("wap: refused a request without MSISDN");
                answer(ex, 403, "MSISDN required");
                return;
            }
            String subid;
            synchronized (files) {
                List<DataFiles.Account> accounts = files.loadAccounts();
                DataFiles.Account a = DataFiles.findByMsisdn(accounts, msisdn);
                subid = a != null && a.get("subid").length() > 0 ? a.get("subid") : "00001" + msisdn;
            }
            String deviceType = ex.getRequestHeaders().getFirst("DEVICETYPE");
            if (deviceType == null || deviceType.length() == 0) {
                deviceType = "unknown";
            }
            String body = "SUBID=" + escape(subid) + ",MSISDN=" + escape(msisdn) + ",DEVICETYPE=" + escape(deviceType);
            files.log("wap: " + body);
            answer(ex, 200, body);
        } finally {
            ex.close();
        }
    }

    /** Network logging: the body's lines are appended to log.txt and printed. */
    private void log(HttpExchange ex) throws IOException {
        try {
            byte[] body = readBody(ex);
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "POST only");
                return;
            }
            if (body.length > 0) {
                files.appendLog(new String(body, DataFiles.LATIN1));
            }
            ex.sendResponseHeaders(200, -1);
        } finally {
            ex.close();
        }
    }

    /** Backslash before ',', '=' and '\', as the phone's KeyValueParser reads them. */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace(",", "\\,").replace("=", "\\=");
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buffer.write(b, 0, n);
        }
        return buffer.toByteArray();
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(DataFiles.LATIN1);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
