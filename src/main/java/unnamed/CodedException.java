/*
 * Exception with an integer error code that is -1 unless the two-argument constructor supplies
 * one.
 */
package unnamed;

public final class CodedException extends Exception
{
    public int errorCode;
    
    public CodedException(final String message, final int errorCode) {
        super(message);
        this.errorCode = -1;
        this.errorCode = errorCode;
    }
    
    public CodedException() {
        this.errorCode = -1;
    }
    
    public CodedException(final String message) {
        super(message);
        this.errorCode = -1;
    }
}
