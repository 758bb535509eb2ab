package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A file type of the device sheet: its id, whether it is hidden, its extensions (items), its
 * default directories (values) and its added / deleted / changed file counts.
 */
public final class NamedType {
    public final int type;
    public boolean hidden;
    public Vector items;
    public int minIndex;
    public int maxIndex;
    public int selectedIndex;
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
