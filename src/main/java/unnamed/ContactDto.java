package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A contact as the protocol carries it: one text entry per protocol key, the record flags and id,
 * a name string and the device's own data.
 */
public final class ContactDto {
    public long flags;
    public long contactId;
    public String name;
    public byte[] data;
    private Vector entries = new Vector();

    public final NamedValue getEntry(long key) {
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            NamedValue entry = (NamedValue) e.nextElement();
            if (entry.key == key) {
                return entry;
            }
        }
        return null;
    }

    public final String getEntryName(long key) {
        NamedValue entry = getEntry(key);
        return entry == null ? null : entry.text;
    }

    /** Replaces the text of a key already held. */
    public final void addEntry(long key, String text) {
        NamedValue entry = getEntry(key);
        if (entry == null) {
            entry = new NamedValue();
            entry.key = key;
            entries.addElement(entry);
        }
        entry.text = text;
    }

    public final void clear() {
        flags = 0;
        contactId = 0;
        name = null;
        data = null;
        entries.removeAllElements();
    }

    public final String toString() {
        return "Contact " + contactId + " " + entries;
    }
}
