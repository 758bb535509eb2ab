// Stand-in for the operator's backup gateway (the real gateway server cannot be had): the plain
// text files of the data dir. See Gateway.java for their formats.
package gateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the files of the data dir. Every file is read when needed and written when it
 * changes, so an operator can edit them between syncs. Callers that read, change and write a file
 * hold the lock of this object meanwhile.
 */
final class DataFiles {

    static final Charset UTF8 = StandardCharsets.UTF_8;
    static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

    final File dir;

    DataFiles(File dir) {
        this.dir = dir;
    }

    File file(String name) {
        return new File(dir, name);
    }

    // ---- plain helpers ----

    /** The lines of a UTF-8 file (bad bytes become U+FFFD), or none if it does not exist. */
    static List<String> readLines(File f) throws IOException {
        List<String> lines = new ArrayList<>();
        if (!f.exists()) {
            return lines;
        }
        String text = new String(Files.readAllBytes(f.toPath()), UTF8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        for (String line : text.split("\n", -1)) {
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.add(line);
        }
        return lines;
    }

    /** Writes the whole file through a temporary file, so a reader never sees half of it. */
    static void writeFile(File f, String text) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(UTF8));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** "key=value" lines; blank lines and lines starting with '#' are skipped. */
    static Map<String, String> readKeyValues(File f) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : readLines(f)) {
            String t = line.trim();
            int eq = t.indexOf('=');
            if (t.length() == 0 || t.startsWith("#") || eq < 0) {
                continue;
            }
            map.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
        }
        return map;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    // ---- config.txt ----

    synchronized String config(String key, String defaultValue) throws IOException {
        String v = readKeyValues(file("config.txt")).get(key);
        return (v == null || v.length() == 0) ? defaultValue : v;
    }

    synchronized int maxContacts() throws IOException {
        try {
            return Integer.parseInt(config("max_contacts", "500"));
        } catch (NumberFormatException e) {
            return 500;
        }
    }

    // ---- languages.txt ----

    /** Pairs {code, display name} in file order. */
    synchronized List<String[]> languages() throws IOException {
        List<String[]> list = new ArrayList<>();
        for (Map.Entry<String, String> e : readKeyValues(file("languages.txt")).entrySet()) {
            list.add(new String[] {e.getKey(), e.getValue()});
        }
        return list;
    }

    // ---- devices.txt ----

    /**
     * The device sheet for a device name: the [default] lines, then the lines of the section named
     * like the device (exact name first, else ignoring case), where a key given again replaces the
     * default. Returned as key and value on alternating lines joined by "\n".
     */
    synchronized String deviceSheet(String deviceName) throws IOException {
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();
        Map<String, String> current = new LinkedHashMap<>();
        sections.put("default", current);
        for (String line : readLines(file("devices.txt"))) {
            String t = line.trim();
            if (t.length() == 0 || t.startsWith("#")) {
                continue;
            }
            if (t.startsWith("[") && t.endsWith("]")) {
                String name = t.substring(1, t.length() - 1).trim();
                current = sections.get(name);
                if (current == null) {
                    current = new LinkedHashMap<>();
                    sections.put(name, current);
                }
                continue;
            }
            int eq = t.indexOf('=');
            if (eq > 0) {
                current.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
            }
        }
        Map<String, String> sheet = new LinkedHashMap<>(sections.get("default"));
        Map<String, String> own = sections.get(deviceName);
        if (own == null) {
            for (Map.Entry<String, Map<String, String>> e : sections.entrySet()) {
                if (e.getKey().equalsIgnoreCase(deviceName)) {
                    own = e.getValue();
                }
            }
        }
        if (own != null && own != sections.get("default")) {
            sheet.putAll(own);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sheet.entrySet()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(e.getKey()).append('\n').append(e.getValue());
        }
        return sb.toString();
    }

    // ---- accounts.txt ----

    /** One account: its name and its "key=value" properties in file order. */
    static final class Account {
        final String name;
        final Map<String, String> props = new LinkedHashMap<>();

        Account(String name) {
            this.name = name;
        }

        String get(String key) {
            String v = props.get(key);
            return v == null ? "" : v;
        }

        void set(String key, String value) {
            // values are written between spaces, so they cannot hold any
            props.put(key, value == null ? "" : value.replaceAll("\\s", "_"));
        }
    }

    synchronized List<Account> loadAccounts() throws IOException {
        List<Account> list = new ArrayList<>();
        for (String line : readLines(file("accounts.txt"))) {
            String t = line.trim();
            if (t.length() == 0 || t.startsWith("#")) {
                continue;
            }
            String[] parts = t.split("\\s+");
            Account a = new Account(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq > 0) {
                    a.props.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
                }
            }
            list.add(a);
        }
        return list;
    }

    synchronized void saveAccounts(List<Account> accounts) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("# Stand-in for the operator's backup gateway: its accounts. Written by the gateway.\n");
        sb.append("# One account a line: <account> pin=<PIN> subid=<subscriber id> msisdn=<phone number>\n");
        sb.append("#   lang=<language> version=<app version> token=<schedule token> next=<next sync millis>\n");
        sb.append("#   created=<time> checkin=<time of last check-in> sync=<time of last contact sync>\n");
        sb.append("# Values hold no spaces. An operator may edit this file between syncs.\n");
        for (Account a : accounts) {
            sb.append(a.name);
            for (Map.Entry<String, String> e : a.props.entrySet()) {
                sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
            }
            sb.append('\n');
        }
        writeFile(file("accounts.txt"), sb.toString());
    }

    static Account find(List<Account> accounts, String name) {
        for (Account a : accounts) {
            if (a.name.equals(name)) {
                return a;
            }
        }
        return null;
    }

    /** The account whose msisdn (or whose name) is these digits, or null. */
    static Account findByMsisdn(List<Account> accounts, String digits) {
        for (Account a : accounts) {
            if (digits.equals(a.get("msisdn"))) {
                return a;
            }
        }
        return find(accounts, digits);
    }

    static String digits(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- backup-<account>.txt ----

    File backupFile(String account) {
        // keep the file name safe whatever the account name holds
        return file("backup-" + account.replaceAll("[^A-Za-z0-9._-]", "_") + ".txt");
    }

    synchronized Backup loadBackup(String account) throws IOException {
        return Backup.read(backupFile(account), account);
    }

    synchronized void saveBackup(Backup backup) throws IOException {
        writeFile(backupFile(backup.account), backup.format());
    }

    // ---- log.txt ----

    /** Appends text (lines ended by "\n") to log.txt in ISO-8859-1 and prints it to stdout. */
    synchronized void appendLog(String text) {
        if (!text.endsWith("\n")) {
            text = text + "\n";
        }
        System.out.print(text);
        System.out.flush();
        try (OutputStream out = new FileOutputStream(file("log.txt"), true)) {
            out.write(text.getBytes(LATIN1));
        } catch (IOException e) {
            System.err.println("gateway: cannot write log.txt: " + e);
        }
    }

    /** A line of the gateway's own, logged with the source "gateway". */
    void log(String line) {
        appendLog("gateway " + line + "\n");
    }
}
