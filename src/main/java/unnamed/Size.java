package unnamed;

/**
 * A data header: width is the data type id, depth the entry count, height the device flags.
 */
public final class Size {
    public int width;
    public int depth;
    public int height;

    /** The maximum entry count a client sends: none. */
    public static int getZero() {
        return 0;
    }
}
