/*
 * Stand-in for the phone's PIM (JSR-75) address book, used when running on MicroEmulator,
 * which has no PIM package. Only what CellBackup calls is here.
 */
package javax.microedition.pim;

public interface PIMItem
{
	int BINARY       = 0;
	int BOOLEAN      = 1;
	int DATE         = 2;
	int INT          = 3;
	int STRING       = 4;
	int STRING_ARRAY = 5;

	int ATTR_NONE = 0;

	PIMList getPIMList();

	/** Stores the item's values in its list; a new item gets a UID. */
	void commit() throws PIMException;

	/** The fields holding at least one value. */
	int[] getFields();

	int countValues(int field);

	int getAttributes(int field, int index);

	void removeValue(int field, int index);

	String getString(int field, int index);

	void addString(int field, int attributes, String value);

	void setString(int field, int index, int attributes, String value);

	String[] getStringArray(int field, int index);

	void addStringArray(int field, int attributes, String[] value);

	void setStringArray(int field, int index, int attributes, String[] value);

	long getDate(int field, int index);

	void addDate(int field, int attributes, long value);

	void setDate(int field, int index, int attributes, long value);

	int getInt(int field, int index);

	byte[] getBinary(int field, int index);

	boolean getBoolean(int field, int index);
}
