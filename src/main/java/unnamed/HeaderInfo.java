package unnamed;

public final class HeaderInfo {
    /** Negative for an error. */
    public int headerType;
}
