// Stand-in for the operator's backup gateway (the real gateway server cannot be had): the backup
// of one account, kept in backup-<account>.txt. See Gateway.java for the format.
package gateway;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The backed-up contacts of one account, in file order. */
final class Backup {

    /** What each of the 43 protocol field indexes means on the phone (key i is the bit 1L << i). */
    static final String[] LABELS = {
        "NAME given", "NAME other", "NAME family", "NICKNAME", "FORMATTED_NAME", "ORG", "TITLE",
        "ADDR home street", "ADDR home locality", "ADDR home region", "ADDR home country",
        "ADDR home postal code",
        "URL", "unmapped", "EMAIL", "unmapped",
        "TEL work", "TEL home", "TEL fax", "unmapped",
        "TEL preferred", "TEL mobile", "TEL pager", "TEL", "TEL other",
        "BIRTHDAY millis", "unmapped", "NOTE", "unmapped",
        "EMAIL home", "EMAIL work", "unmapped", "unmapped", "unmapped",
        "ADDR work street", "ADDR work locality", "ADDR work region", "ADDR work country",
        "ADDR work postal code",
        "TEL", "TEL",
        "ADDR home extra", "ADDR work extra"
    };

    static final int FIELD_COUNT = 43;

    /** One contact of the backup. */
    static final class Contact {
        long gatewayId;            // the gateway's own id, 0 until one is given
        Long phoneId;              // the phone's record id, null if never on the phone
        String mark = "";          // "", "update" or "delete"
        String name = "";          // the name string the phone sends after the fields
        byte[] data = new byte[0]; // the phone's device data
        TreeMap<Integer, String> fields = new TreeMap<>();

        /** The field bits of the non-empty fields. */
        long fieldBits() {
            long bits = 0;
            for (Map.Entry<Integer, String> e : fields.entrySet()) {
                if (e.getValue().length() > 0) {
                    bits |= 1L << e.getKey();
                }
            }
            return bits;
        }

        String describe() {
            StringBuilder sb = new StringBuilder();
            for (int i : new int[] {4, 1, 0, 2, 20, 21}) {
                String v = fields.get(i);
                if (v != null && v.length() > 0) {
                    sb.append(sb.length() > 0 ? " " : "").append(v);
                }
            }
            return "#" + gatewayId + " (" + sb + ")";
        }
    }

    final String account;
    final List<Contact> contacts = new ArrayList<>();

    Backup(String account) {
        this.account = account;
    }

    Contact byPhoneId(long id) {
        for (Contact c : contacts) {
            if (c.phoneId != null && c.phoneId.longValue() == id) {
                return c;
            }
        }
        return null;
    }

    Contact byGatewayId(long id) {
        for (Contact c : contacts) {
            if (c.gatewayId == id) {
                return c;
            }
        }
        return null;
    }

    /** Adds a contact and gives it the next free gateway id. */
    void add(Contact c) {
        contacts.add(c);
        c.gatewayId = 0;
        assignIds();
    }

    /** Gives every contact without a gateway id the next free one. */
    void assignIds() {
        long max = 0;
        for (Contact c : contacts) {
            max = Math.max(max, c.gatewayId);
        }
        for (Contact c : contacts) {
            if (c.gatewayId <= 0) {
                c.gatewayId = ++max;
            }
        }
    }

    // ---- reading ----

    static Backup read(File f, String account) throws IOException {
        Backup b = new Backup(account);
        Contact c = null;
        for (String line : DataFiles.readLines(f)) {
            String t = line.trim();
            if (t.length() == 0 || t.startsWith("#")) {
                continue;
            }
            if (t.startsWith("[") && t.endsWith("]")) {
                c = new Contact();
                String id = t.substring(1, t.length() - 1).trim();
                id = id.startsWith("contact") ? id.substring(7).trim() : id;
                try {
                    c.gatewayId = id.length() == 0 ? 0 : Long.parseLong(id);
                } catch (NumberFormatException e) {
                    c.gatewayId = 0;
                }
                // a gateway id used twice: the later contact gets a new one
                if (c.gatewayId > 0 && b.byGatewayId(c.gatewayId) != null) {
                    c.gatewayId = 0;
                }
                b.contacts.add(c);
                continue;
            }
            int eq = line.indexOf('=');
            if (c == null || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim().toLowerCase();
            String value = line.substring(eq + 1);
            if (value.startsWith(" ")) {
                value = value.substring(1);
            }
            value = unescape(value);
            if (key.equals("phone_id")) {
                try {
                    c.phoneId = Long.valueOf(Long.parseLong(value.trim()));
                } catch (NumberFormatException e) {
                    c.phoneId = null;
                }
            } else if (key.equals("mark")) {
                c.mark = value.trim().toLowerCase();
            } else if (key.equals("name")) {
                c.name = value;
            } else if (key.equals("device_data")) {
                c.data = fromHex(value.trim());
            } else {
                int index = fieldIndex(key);
                if (index >= 0 && index < FIELD_COUNT && value.length() > 0) {
                    c.fields.put(index, value);
                }
            }
        }
        b.assignIds();
        return b;
    }

    /** The number in "field 20 (TEL preferred)" or "20 ...", or -1. */
    private static int fieldIndex(String key) {
        String k = key.startsWith("field") ? key.substring(5).trim() : key;
        int end = 0;
        while (end < k.length() && Character.isDigit(k.charAt(end))) {
            end++;
        }
        return end == 0 ? -1 : Integer.parseInt(k.substring(0, end));
    }

    // ---- writing ----

    String format() {
        StringBuilder sb = new StringBuilder();
        sb.append("# Stand-in for the operator's backup gateway: the backup of account ").append(account).append(".\n");
        sb.append("# Written by the gateway at each sync; an operator may edit it between syncs.\n");
        sb.append("# One [contact N] section a contact (N: the gateway's own id). Its lines:\n");
        sb.append("#   phone_id = the phone's record id; empty: never on the phone, the next sync ADDs it\n");
        sb.append("#   mark = empty, update (the next sync sends all its fields to the phone) or delete\n");
        sb.append("#          (the next sync deletes it on the phone and here)\n");
        sb.append("#   name = the name string the phone sends; device_data = the phone's device data (hex)\n");
        sb.append("#   field <index> (<meaning>) = value: a field by protocol index 0..42\n");
        sb.append("# In values \\n is a new line and \\\\ a backslash. To add a contact by hand, write\n");
        sb.append("# [contact] and its field lines; to change one, edit its fields and set mark = update.\n");
        for (Contact c : contacts) {
            sb.append('\n');
            sb.append("[contact ").append(c.gatewayId).append("]\n");
            sb.append("phone_id =").append(c.phoneId == null ? "" : " " + c.phoneId).append('\n');
            sb.append("mark =").append(c.mark.length() == 0 ? "" : " " + c.mark).append('\n');
            if (c.name.length() > 0) {
                sb.append("name = ").append(escape(c.name)).append('\n');
            }
            if (c.data.length > 0) {
                sb.append("device_data = ").append(toHex(c.data)).append('\n');
            }
            for (Map.Entry<Integer, String> e : c.fields.entrySet()) {
                sb.append("field ").append(e.getKey()).append(" (").append(LABELS[e.getKey()]).append(") = ")
                        .append(escape(e.getValue())).append('\n');
            }
        }
        return sb.toString();
    }

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                sb.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] fromHex(String s) {
        byte[] data = new byte[s.length() / 2];
        try {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            }
        } catch (NumberFormatException e) {
            return new byte[0];
        }
        return data;
    }
}
