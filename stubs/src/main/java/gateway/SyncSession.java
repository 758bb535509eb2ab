// Stand-in for the operator's backup gateway (the real gateway server cannot be had): one TCP
// connection of the sync gateway, reading a request as the phone's ProtocolSerializer writes it
// and answering as its SyncProtocol reads it. See Gateway.java for the wire layouts.
package gateway;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Serves the one request of one connection, then reads until the phone closes it. */
final class SyncSession implements Runnable {

    static final long ADD = 1L << 62;
    static final long DELETE = 1L << 61;
    static final long NAME_BIT = 1L << 59;
    static final long FIELD_MASK = (1L << Backup.FIELD_COUNT) - 1;
    static final int PHONEBOOK_FULL = 0x2000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Gateway gateway;
    private final Socket socket;
    private final DataFiles files;
    private DataInputStream in;
    private DataOutputStream out;

    SyncSession(Gateway gateway, Socket socket, DataFiles files) {
        this.gateway = gateway;
        this.socket = socket;
        this.files = files;
    }

    /** The request header: four strings always, then the optional ones. */
    static final class Header {
        int type;
        String account = "";
        String pin = "";
        String deviceId = "";
        String deviceName = "";
        String language;      // optional
        String newPassword;   // optional, never sent by this client
        String versionInfo;   // optional "appVersion:syncToken:nextSyncMillis"
    }

    /** An answer header: a type and, for a negative type, its explanation. */
    static final class Reply {
        final int type;
        final String text;

        Reply(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    public void run() {
        try {
            socket.setSoTimeout(300000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            Header h = readHeader();
            int flags = in.readInt();
            files.log("request type " + h.type + " account " + h.account + " device id " + h.deviceId
                    + " device " + h.deviceName + " flags 0x" + Integer.toHexString(flags));
            List<Long> addedIds = new ArrayList<>();
            switch (h.type) {
            case 15:
                setup(h);
                break;
            case 18:
                checkIn(h);
                break;
            case 11:
                languageList(h);
                break;
            case 16:
                addedIds = sync(h);
                break;
            default:
                writeReply(new Reply(-1, "Request type " + h.type + " is not supported"));
                break;
            }
            out.flush();
            readUntilEof(h, addedIds);
        } catch (EOFException e) {
            files.log("connection closed before the request was complete");
        } catch (IOException e) {
            files.log("connection error: " + e);
        } catch (RuntimeException e) {
            files.log("gateway error: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            gateway.closed(socket);
        }
    }

    // ---- request types ----

    /** 15: creates the account with a new random 4-digit PIN, answered as the explanation. */
    private void setup(Header h) throws IOException {
        Reply reply;
        synchronized (files) {
            List<DataFiles.Account> accounts = files.loadAccounts();
            if (h.account.length() == 0) {
                reply = new Reply(-11, "No account name was given");
            } else if (DataFiles.find(accounts, h.account) != null) {
                reply = new Reply(-11, "Account " + h.account + " already exists");
            } else {
                String pin = String.valueOf(1000 + RANDOM.nextInt(9000));
                DataFiles.Account a = new DataFiles.Account(h.account);
                a.set("pin", pin);
                a.set("subid", h.deviceId.length() > 0 ? h.deviceId : "00001" + DataFiles.digits(h.account));
                a.set("msisdn", DataFiles.digits(h.account));
                a.set("lang", h.language);
                a.set("created", DataFiles.now());
                accounts.add(a);
                files.saveAccounts(accounts);
                reply = new Reply(0, pin);
            }
        }
        files.log("setup " + h.account + ": " + (reply.type == 0 ? "created" : reply.text));
        writeReply(reply);
    }

    /** 18: keeps the version and schedule token, answers the device sheet. */
    private void checkIn(Header h) throws IOException {
        Reply reply;
        synchronized (files) {
            List<DataFiles.Account> accounts = files.loadAccounts();
            DataFiles.Account a = DataFiles.find(accounts, h.account);
            reply = checkAccount(a, h);
            if (reply == null) {
                if (h.versionInfo != null) {
                    // the version may hold ':' itself, so the token and next time are the last two parts
                    String v = h.versionInfo;
                    int last = v.lastIndexOf(':');
                    int before = last > 0 ? v.lastIndexOf(':', last - 1) : -1;
                    if (before >= 0) {
                        a.set("version", v.substring(0, before));
                        a.set("token", v.substring(before + 1, last));
                        a.set("next", v.substring(last + 1));
                    } else {
                        a.set("version", v);
                    }
                }
                if (h.language != null) {
                    a.set("lang", h.language);
                }
                if (h.deviceId.length() > 0) {
                    a.set("subid", h.deviceId);
                }
                a.set("checkin", DataFiles.now());
                files.saveAccounts(accounts);
                reply = new Reply(0, files.deviceSheet(h.deviceName));
            }
        }
        files.log("check-in " + h.account + ": " + (reply.type == 0 ? "sent the sheet of " + h.deviceName
                + ", version " + h.versionInfo : reply.text));
        writeReply(reply);
    }

    /** 11: the languages offered, as choices with no questions. */
    private void languageList(Header h) throws IOException {
        int priority = in.readShort();
        int value = in.readInt();
        readEndMarker();
        String account = files.config("language_account", "cblanguage");
        String pin = files.config("language_pin", "PIN_PLACEHOLDER");
        if (!h.account.equals(account)) {
            writeReply(new Reply(-8, "Account " + h.account + " does not list languages"));
            return;
        }
        if (!h.pin.equals(pin)) {
            writeReply(new Reply(-2, "Incorrect PIN for account " + h.account));
            return;
        }
        List<String[]> languages = files.languages();
        writeReply(new Reply(0, null));
        writeString(out, h.deviceName);
        out.writeShort(2);
        out.writeInt(languages.size());
        out.writeInt(languages.size());
        out.writeInt(0);
        for (int i = 0; i < languages.size(); i++) {
            String code = languages.get(i)[0];
            String name = languages.get(i)[1];
            out.writeShort(2 + 2 + code.length() + 1 + name.length() + 1 + 2);
            out.writeShort(i + 1);
            writeString(out, code);
            writeString(out, name);
            out.writeShort(0); // no questions
        }
        out.writeShort(0);
        files.log("language list: slot " + priority + "/" + value + ", sent " + languages.size() + " languages");
    }

    /** A change sent to the phone. */
    private static final class Change {
        final long flags;
        final long id;
        final Backup.Contact contact;

        Change(long flags, long id, Backup.Contact contact) {
            this.flags = flags;
            this.id = id;
            this.contact = contact;
        }
    }

    /**
     * 16: stores the uploaded contacts and answers the changes for the phone. Returns the gateway
     * ids of the contacts sent as ADDs, in the order sent.
     */
    private List<Long> sync(Header h) throws IOException {
        int dataType = in.readUnsignedShort();
        int count = in.readInt();
        in.readInt(); // max entries, always 0 from the phone
        int deviceFlags = in.readInt();
        List<Backup.Contact> uploaded = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            uploaded.add(readContact());
        }
        readEndMarker();

        List<Long> addedIds = new ArrayList<>();
        List<Change> changes = new ArrayList<>();
        int max = files.maxContacts();
        boolean full = false;
        int added = 0;
        int updated = 0;
        int deleted = 0;
        int fresh = 0;
        Reply reply;
        synchronized (files) {
            List<DataFiles.Account> accounts = files.loadAccounts();
            DataFiles.Account a = DataFiles.find(accounts, h.account);
            reply = checkAccount(a, h);
            if (reply == null) {
                Backup b = files.loadBackup(h.account);

                // The phone's values go to the backup, unless an operator marked the contact.
                Set<Long> onPhone = new HashSet<>();
                for (Backup.Contact up : uploaded) {
                    onPhone.add(up.phoneId);
                    Backup.Contact c = b.byPhoneId(up.phoneId);
                    if (c == null) {
                        c = unacknowledgedAdd(b, up);
                    }
                    if (c == null) {
                        b.add(up);
                        fresh++;
                    } else if (!c.mark.equals("update") && !c.mark.equals("delete")) {
                        c.phoneId = up.phoneId;
                        c.fields = up.fields;
                        c.name = up.name;
                        c.data = up.data;
                    }
                }

                // Marked contacts become UPDATEs or DELETEs; contacts never on the phone, ADDs.
                List<Backup.Contact> adds = new ArrayList<>();
                for (Iterator<Backup.Contact> it = b.contacts.iterator(); it.hasNext();) {
                    Backup.Contact c = it.next();
                    boolean known = c.phoneId != null && onPhone.contains(c.phoneId);
                    if (c.mark.equals("delete")) {
                        if (known) {
                            changes.add(new Change(c.fieldBits() | DELETE, c.phoneId, c));
                            deleted++;
                        }
                        it.remove();
                    } else if (c.phoneId == null || (c.mark.equals("update") && !known)) {
                        // an update for a record the phone no longer has is added again
                        if (c.fieldBits() != 0) {
                            adds.add(c);
                        }
                    } else if (c.mark.equals("update")) {
                        changes.add(new Change(c.fieldBits(), c.phoneId, c));
                        c.mark = "";
                        updated++;
                    } else if (c.mark.length() > 0) {
                        files.log("sync " + h.account + ": contact " + c.gatewayId + " has an unknown mark: " + c.mark);
                    }
                }

                // A full phonebook gets no ADDs: it could not take them, and the phone does not
                // acknowledge ids after a full answer.
                full = b.contacts.size() > max;
                if (!full) {
                    for (Backup.Contact c : adds) {
                        c.phoneId = null;
                        c.mark = "";
                        changes.add(new Change(c.fieldBits() | ADD, c.gatewayId, c));
                        addedIds.add(c.gatewayId);
                        added++;
                    }
                }
                files.saveBackup(b);
                a.set("sync", DataFiles.now());
                files.saveAccounts(accounts);
            }
        }
        if (reply != null) {
            files.log("sync " + h.account + ": " + reply.text);
            writeReply(reply);
            return addedIds;
        }
        files.log("sync " + h.account + ": received " + uploaded.size() + " contacts (data type " + dataType
                + ", device flags 0x" + Integer.toHexString(deviceFlags) + ", " + fresh + " new to the backup); sent "
                + added + " adds, " + updated + " updates, " + deleted + " deletes"
                + (full ? "; phonebook full (more than " + max + " contacts)" : ""));

        writeReply(new Reply(3, null));
        writeString(out, h.deviceName);
        out.writeShort(1);
        out.writeInt(changes.size());
        out.writeInt(max);
        out.writeInt(full ? PHONEBOOK_FULL : 0);
        for (Change ch : changes) {
            writeChange(ch);
        }
        out.writeShort(0);
        return addedIds;
    }

    /**
     * A contact the gateway added in an earlier sync whose id never came back: the backup
     * contact with no phone id, no mark and the same fields. Null if none.
     */
    private static Backup.Contact unacknowledgedAdd(Backup b, Backup.Contact up) {
        for (Backup.Contact c : b.contacts) {
            if (c.phoneId == null && c.mark.length() == 0 && c.fields.equals(up.fields)) {
                return c;
            }
        }
        return null;
    }

    /** -8 for an unknown account, -2 for a wrong PIN, null if both are right. */
    private static Reply checkAccount(DataFiles.Account a, Header h) {
        if (a == null) {
            return new Reply(-8, "Account " + h.account + " does not exist");
        }
        if (!a.get("pin").equals(h.pin)) {
            return new Reply(-2, "Incorrect PIN for account " + h.account);
        }
        return null;
    }

    /**
     * After the answer: heartbeats (a short of 10 or more), then perhaps an acknowledgement or
     * status code (a short under 10) followed by the phone's ids of the added contacts, one long
     * each, until the phone closes the connection.
     */
    private void readUntilEof(Header h, List<Long> addedIds) throws IOException {
        int heartbeats = 0;
        int lastHeartbeat = 0;
        int code = -1;
        List<Long> ids = new ArrayList<>();
        try {
            while (true) {
                int hi = in.read();
                int lo = hi < 0 ? -1 : in.read();
                if (lo < 0) {
                    break;
                }
                int s = (hi << 8) | lo;
                if (s >= 10) {
                    heartbeats++;
                    lastHeartbeat = s - 10;
                    continue;
                }
                code = s;
                byte[] b = new byte[8];
                while (readFullyOrEof(b)) {
                    ids.add(ByteBuffer.wrap(b).getLong());
                }
                break;
            }
        } catch (SocketTimeoutException e) {
            files.log("request type " + h.type + ": the phone did not close the connection; closing it");
        }
        if (heartbeats > 0 || code >= 0) {
            files.log("request type " + h.type + " " + h.account + ": " + heartbeats + " heartbeats (last count "
                    + lastHeartbeat + ")" + (code >= 0 ? ", ack code " + code + ", ids " + ids : ""));
        }
        if (ids.isEmpty() || addedIds.isEmpty()) {
            return;
        }
        int recorded = 0;
        synchronized (files) {
            Backup b = files.loadBackup(h.account);
            for (int i = 0; i < ids.size() && i < addedIds.size(); i++) {
                Backup.Contact c = b.byGatewayId(addedIds.get(i));
                if (c != null && c.phoneId == null) {
                    c.phoneId = ids.get(i);
                    recorded++;
                }
            }
            files.saveBackup(b);
        }
        files.log("sync " + h.account + ": recorded " + recorded + " phone ids for " + addedIds.size() + " added contacts");
    }

    private boolean readFullyOrEof(byte[] b) throws IOException {
        try {
            in.readFully(b);
            return true;
        } catch (EOFException e) {
            return false;
        }
    }

    // ---- wire reading ----

    /** int length (including itself), int type, then zero-ended strings up to the length. */
    private Header readHeader() throws IOException {
        int length = in.readInt();
        if (length < 8 || length > 65536) {
            throw new IOException("bad request header length " + length);
        }
        Header h = new Header();
        h.type = in.readInt();
        byte[] rest = new byte[length - 8];
        in.readFully(rest);
        List<String> strings = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < rest.length; i++) {
            if (rest[i] == 0) {
                strings.add(new String(rest, start, i - start, DataFiles.LATIN1));
                start = i + 1;
            }
        }
        h.account = strings.size() > 0 ? strings.get(0) : "";
        h.pin = strings.size() > 1 ? strings.get(1) : "";
        h.deviceId = strings.size() > 2 ? strings.get(2) : "";
        String deviceInfo = strings.size() > 3 ? strings.get(3) : "";
        int colon = deviceInfo.indexOf(':');
        h.deviceName = colon < 0 ? deviceInfo : deviceInfo.substring(0, colon);
        // Optional strings come in the order language, new password, version; each only when set.
        // The version string is told apart by its two colons.
        List<String> optional = new ArrayList<>(strings.subList(Math.min(4, strings.size()), strings.size()));
        if (!optional.isEmpty()) {
            String last = optional.get(optional.size() - 1);
            if (last.indexOf(':') >= 0 && last.indexOf(':') != last.lastIndexOf(':')) {
                h.versionInfo = optional.remove(optional.size() - 1);
            }
        }
        h.language = optional.size() > 0 ? optional.get(0) : null;
        h.newPassword = optional.size() > 1 ? optional.get(1) : null;
        return h;
    }

    /**
     * A contact as the phone's writeContact sends it: short length, long field bits, long record
     * id, one string per set field bit, the name string, then short 0 or (n, n-2 data bytes, 0).
     */
    private Backup.Contact readContact() throws IOException {
        int length = in.readUnsignedShort();
        long bits = in.readLong();
        Backup.Contact c = new Backup.Contact();
        c.phoneId = in.readLong();
        int size = 8 + 8;
        for (int i = 0; i < Backup.FIELD_COUNT; i++) {
            if ((bits & (1L << i)) != 0) {
                String v = readString(in);
                size += v.length() + 1;
                if (v.length() > 0) {
                    c.fields.put(i, v);
                }
            }
        }
        c.name = readString(in);
        size += c.name.length() + 1;
        int dataLength = in.readUnsignedShort();
        if (dataLength > 0) {
            c.data = new byte[Math.max(0, dataLength - 2)];
            in.readFully(c.data);
            readEndMarker();
        }
        if (((size + 2) & 0xffff) != length) {
            files.log("contact " + c.phoneId + ": length " + length + " but " + (size + 2) + " bytes were read");
        }
        if ((bits & ~(FIELD_MASK | NAME_BIT)) != 0) {
            files.log("contact " + c.phoneId + ": unknown bits 0x" + Long.toHexString(bits & ~(FIELD_MASK | NAME_BIT)));
        }
        return c;
    }

    /** The end marker: a zero short. */
    private void readEndMarker() throws IOException {
        int end = in.readUnsignedShort();
        if (end != 0) {
            files.log("expected an end marker 0, read " + end);
        }
    }

    /** ISO-8859-1 bytes up to a zero byte. */
    static String readString(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.readUnsignedByte()) != 0) {
            sb.append((char) b);
        }
        return sb.toString();
    }

    // ---- wire writing ----

    /** int length 8, int type, and for a negative type its explanation; type 0 of 15/18 too. */
    private void writeReply(Reply r) throws IOException {
        out.writeInt(8);
        out.writeInt(r.type);
        if (r.text != null) {
            writeString(out, r.text);
        }
        out.flush();
    }

    /**
     * A change as the phone's readContact reads it: short length, long flags, long record id, one
     * string per set field bit, then short 0 (no device data). No name string.
     */
    private void writeChange(Change ch) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buffer);
        d.writeLong(ch.flags);
        d.writeLong(ch.id);
        for (int i = 0; i < Backup.FIELD_COUNT; i++) {
            if ((ch.flags & (1L << i)) != 0) {
                writeString(d, ch.contact.fields.get(i));
            }
        }
        out.writeShort(buffer.size() + 2);
        buffer.writeTo(out);
        out.writeShort(0);
    }

    /** ISO-8859-1 bytes (others become '?', zero chars are dropped) and a zero byte. */
    static void writeString(DataOutputStream d, String s) throws IOException {
        if (s != null) {
            d.write(s.replace("\0", "").getBytes(DataFiles.LATIN1));
        }
        d.write(0);
    }
}
