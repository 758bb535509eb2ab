package unnamed;

/**
 * A gateway error with its code and the text the gateway sent.
 */
public final class AccountException extends Exception {
    public final String serverText;
    public final int code;

    public AccountException(String message, String serverText, int code) {
        super(message);
        this.serverText = serverText;
        this.code = code;
    }
}
