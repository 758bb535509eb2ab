package unnamed;

/**
 * A gateway error with its code and the text the gateway sent.
 */
public final class CodedException2 extends Exception {
    public final String serverText;
    public final int code;

    public CodedException2(String message, String serverText, int code) {
        super(message);
        this.serverText = serverText;
        this.code = code;
    }
}
