package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A file type of the device sheet: its id, whether its files are backed up, its extensions (items), its
 * default directories (values) and its most files added, deleted and changed.
 */
public final class NamedType {
    public final int type;
    public boolean doFiles;
    public Vector items;
    public int maxFilesAdded;
    public int maxFilesDeleted;
    public int maxFilesChanged;
    private Vector values = new Vector();

    public NamedType(int type) {
        this.type = type;
    }

    public final void clearValues() {
        values.removeAllElements();
    }

    public final void addValue(Object value) {
        values.addElement(value);
    }

    public final Enumeration getValues() {
        return values.elements();
    }

    public final void setItems(Vector items) {
        this.items = items;
    }
}
