package unnamed;

/**
 * errorCode is -1 unless one is given.
 */
public final class CodedException extends Exception
{
    public int errorCode;
    
    public CodedException(final String s, final int errorCode) {
        super(s);
        this.errorCode = -1;
        this.errorCode = errorCode;
    }
    
    public CodedException() {
        this.errorCode = -1;
    }
    
    public CodedException(final String s) {
        super(s);
        this.errorCode = -1;
    }
}
