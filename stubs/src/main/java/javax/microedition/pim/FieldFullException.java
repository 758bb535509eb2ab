/*
 * Stand-in for the phone's PIM (JSR-75) address book, used when running on MicroEmulator,
 * which has no PIM package. Only what CellBackup calls is here.
 */
package javax.microedition.pim;

/** Thrown when a value is added to a field that already holds as many values as it can. */
public class FieldFullException extends RuntimeException
{
	public FieldFullException(String detailMessage)
	{
		super(detailMessage);
	}
}
