/*
 * Stand-in for the phone's PIM (JSR-75) address book, used when running on MicroEmulator,
 * which has no PIM package. Only what CellBackup calls is here.
 */
package javax.microedition.pim;

public class PIMException extends Exception
{
	public static final int FEATURE_NOT_SUPPORTED = 0;
	public static final int GENERAL_ERROR         = 1;
	public static final int LIST_CLOSED           = 2;
	public static final int LIST_NOT_ACCESSIBLE   = 3;
	public static final int UPDATE_ERROR          = 6;

	private final int reason;

	public PIMException(String detailMessage, int reason)
	{
		super(detailMessage);
		this.reason = reason;
	}

	public int getReason(){ return reason; }
}
