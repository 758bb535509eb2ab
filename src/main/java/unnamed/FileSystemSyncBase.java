package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * File system access, made by FileSystemHolder when the phone has the file API. It keeps the hashes
 * of synced files in its own record store.
 */
public class FileSystemSyncBase {
    private boolean debug = false;

    /** Holds no connection between calls, so there is nothing to release. */
    public void close() {
    }

    public final boolean isDebug() {
        return debug;
    }

    public final void setDebug(boolean on) {
        debug = on;
    }

    public final void deleteHashStore() throws RecordStoreException {
        PropertyStore.deleteRecordStore("cb_rms_file_hash");
    }
}
