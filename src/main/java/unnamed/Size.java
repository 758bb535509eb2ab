package unnamed;

/**
 * A data header: a data type id, an entry count and device flags.
 */
public final class Size {
    public int dataTypeId;
    public int entryCount;
    public int deviceFlags;

    /** The maximum entry count a client sends: none. */
    public static int getZero() {
        return 0;
    }
}
