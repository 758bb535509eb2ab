/*
 * Stand-in for the phone's PIM (JSR-75) address book, used when running on MicroEmulator,
 * which has no PIM package. Only what CellBackup calls is here.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList
{
	void close() throws PIMException;

	Enumeration items() throws PIMException;

	/** Items having every value of matchingItem; strings match as case-insensitive substrings. */
	Enumeration items(PIMItem matchingItem) throws PIMException;

	boolean isSupportedField(int field);

	int getFieldDataType(int field);

	int stringArraySize(int stringArrayField);
}
