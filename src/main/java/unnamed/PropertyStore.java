/*
 * Keeps settings in a Hashtable of Strings and Vectors and writes the whole table as the single
 * record 1 of the named store. The RecordStore is opened lazily by load or save and stays open
 * until close or reset. Typed getters parse the stored text on every call and fall back to the
 * given default.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Settings kept in memory and saved as the one record of an RMS record store. Values are held as
 * text (or a Vector of texts) and converted by the typed getters.
 */
public final class PropertyStore {
    private final String name;
    private Hashtable values = new Hashtable();
    private RecordStore recordStore = null;

    public PropertyStore(String name) {
        this.name = name;
    }

    /** Deleting a store that is not there leaves nothing to do. */
    public static void deleteRecordStore(String storeName) throws RecordStoreException {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException e) {
            // already gone
        }
    }

    public final boolean exists() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (name.equals(names[i])) {
                return true;
            }
        }
        return false;
    }

    public final void load() throws RecordStoreException {
        open();
        Hashtable loaded = new Hashtable();
        // A store that open has just created has no records, which loads as an empty table.
        if (recordStore.getNumRecords() > 0) {
            try {
                // Only record 1 is read, as save keeps the whole table in that one record.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                for (int count = in.readInt(); count > 0; count--) {
                    String key = in.readUTF();
                    if (in.readBoolean()) {
                        Vector vector = new Vector();
                        // A record cut short makes a read throw an IOException, which is turned
                        // into a RecordStoreException below.
                        for (int size = in.readInt(); size > 0; size--) {
                            vector.addElement(in.readUTF());
                        }
                        loaded.put(key, vector);
                    } else {
                        loaded.put(key, in.readUTF());
                    }
                }
            } catch (IOException e) {
                throw new RecordStoreException("Corrupt record store " + name + ": " + e);
            }
        }
        // The table is replaced only after the whole record parsed, so a corrupt record leaves the
        // current values untouched.
        values = loaded;
    }

    public final void save() throws RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Layout: an int count, then per entry the key, a boolean for list or not, and either
            // an int size with that many UTF strings or one UTF string; one entry "a"="1" writes
            // 1, "a", false, "1".
            out.writeInt(values.size());
            for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                Object value = values.get(key);
                out.writeUTF(key);
                out.writeBoolean(value instanceof Vector);
                if (value instanceof Vector) {
                    Vector vector = (Vector) value;
                    out.writeInt(vector.size());
                    for (int i = 0; i < vector.size(); i++) {
                        // Elements are written as their text, so after a load every Vector element
                        // is a String.
                        out.writeUTF(String.valueOf(vector.elementAt(i)));
                    }
                } else {
                    // Only putString and putVector add values, so any value that is not a Vector
                    // is a String.
                    out.writeUTF((String) value);
                }
            }
        } catch (IOException e) {
            throw new RecordStoreException("Cannot write " + name + ": " + e);
        }
        // The bytes are built before the store is opened, so a write failure above leaves the
        // store as it was.
        byte[] data = bytes.toByteArray();
        open();
        // The first save adds the record, which RMS numbers 1; later saves overwrite that same
        // record.
        if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(data, 0, data.length);
        } else {
            recordStore.setRecord(1, data, 0, data.length);
        }
    }

    public final void close() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
                Log.log(3, "Cannot close record store " + name + ": " + e);
            }
            // Cleared even when closing failed, so the next load or save opens the store afresh.
            recordStore = null;
        }
    }

    /** Forgets every value and deletes the record store. */
    public final void reset() throws RecordStoreException {
        // The store is closed first because RMS will not delete a record store that is still open.
        close();
        values = new Hashtable();
        deleteRecordStore(name);
    }

    private void open() throws RecordStoreException {
        if (recordStore == null) {
            // The true flag makes RMS create an empty store when none exists.
            recordStore = RecordStore.openRecordStore(name, true);
        }
    }

    public final String getString(String key) {
        Object value = values.get(key);
        // A Vector value comes back as its toString text, not as null.
        return value == null ? null : value.toString();
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : CoreUtils.parseBoolean(value);
    }

    public final int getInt(String key, int defaultValue) {
        try {
            // A missing key makes parseInt(null) throw, and bad text such as "abc" throws too;
            // both give the default, while "12" gives 12.
            return Integer.parseInt(getString(key));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public final long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(getString(key));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** Never null: an empty Vector when the key holds none. */
    public final Vector getVector(String key) {
        Object value = values.get(key);
        // A String held under the key also gives an empty Vector.
        return value instanceof Vector ? (Vector) value : new Vector();
    }

    /** A null value removes the key. */
    public final void putString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public final void putBoolean(String key, boolean value) {
        putString(key, CoreUtils.booleanToString(value));
    }

    public final void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public final void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    /**
     * The caller's Vector itself is stored, so later changes to it show in the table and in the
     * next save.
     */
    public final void putVector(String key, Vector value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
