/*
 * Stand-in for the phone's PIM (JSR-75) address book, used when running on MicroEmulator,
 * which has no PIM package. Only what CellBackup calls is here.
 */
package javax.microedition.pim;

/**
 * The specification's exception for reading a field that has no value. This stand-in, like the
 * specification's getters, reports a missing value with IndexOutOfBoundsException instead.
 */
public class FieldEmptyException extends RuntimeException
{
	public FieldEmptyException(String detailMessage)
	{
		super(detailMessage);
	}
}
