/*
 * Stand-in for the phone's PIM (JSR-75) address book, used when running on MicroEmulator,
 * which has no PIM package. Only what CellBackup calls is here.
 */
package javax.microedition.pim;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A contact: per field, an ordered list of values, each with its attribute bits. Changes stay in
 * this object until commit() stores a copy of it in the list.
 */
final class ContactImpl implements Contact
{
	/** One value of a field. Never changed once made, so copies of a contact can share them. */
	private static final class Value
	{
		final int attributes;
		final Object data; // String, String[], Long, Integer or byte[]

		Value(int attributes, Object data)
		{
			this.attributes = attributes & ContactListImpl.ALL_ATTRIBUTES;
			this.data = data;
		}
	}

	private final ContactListImpl list;

	/** The UID under which the list stores this contact; null until first committed. */
	String uid = null;

	/** Field id (Integer) to Vector of Value. */
	private final Hashtable fields = new Hashtable();

	ContactImpl(ContactListImpl list)
	{
		this.list = list;
	}

	public PIMList getPIMList(){ return list; }

	public void commit() throws PIMException
	{
		list.commit(this);
	}

	public int[] getFields()
	{
		int count = 0;
		for( int i = 0; i < ContactListImpl.FIELDS.length; i++ ){
			if( countValues(ContactListImpl.FIELDS[i]) > 0 ){ count++; }
		}
		int[] result = new int[count];
		count = 0;
		for( int i = 0; i < ContactListImpl.FIELDS.length; i++ ){
			if( countValues(ContactListImpl.FIELDS[i]) > 0 ){ result[count++] = ContactListImpl.FIELDS[i]; }
		}
		return result;
	}

	public int countValues(int field){ return values(field).size(); }

	public int getAttributes(int field, int index){ return value(field, index).attributes; }

	public void removeValue(int field, int index)
	{
		value(field, index);
		values(field).removeElementAt(index);
	}

	public String getString(int field, int index)
	{
		return (String)get(field, index, STRING);
	}

	public void addString(int field, int attributes, String value)
	{
		add(field, attributes, STRING, value);
	}

	public void setString(int field, int index, int attributes, String value)
	{
		set(field, index, attributes, STRING, value);
	}

	public String[] getStringArray(int field, int index)
	{
		return ((String[])get(field, index, STRING_ARRAY)).clone();
	}

	public void addStringArray(int field, int attributes, String[] value)
	{
		add(field, attributes, STRING_ARRAY, value == null ? null : value.clone());
	}

	public void setStringArray(int field, int index, int attributes, String[] value)
	{
		set(field, index, attributes, STRING_ARRAY, value == null ? null : value.clone());
	}

	public long getDate(int field, int index)
	{
		return ((Long)get(field, index, DATE)).longValue();
	}

	public void addDate(int field, int attributes, long value)
	{
		add(field, attributes, DATE, Long.valueOf(value));
	}

	public void setDate(int field, int index, int attributes, long value)
	{
		set(field, index, attributes, DATE, Long.valueOf(value));
	}

	public int getInt(int field, int index)
	{
		return ((Integer)get(field, index, INT)).intValue();
	}

	public byte[] getBinary(int field, int index)
	{
		return ((byte[])get(field, index, BINARY)).clone();
	}

	/** No contact field holds booleans, so this always throws IllegalArgumentException. */
	public boolean getBoolean(int field, int index)
	{
		return ((Boolean)get(field, index, BOOLEAN)).booleanValue();
	}

	/** Adds a value; data is kept as given, so callers pass their own copy of an array. */
	void add(int field, int attributes, int type, Object data)
	{
		checkValue(field, type, data);
		Vector values = values(field);
		if( values.size() >= ContactListImpl.maxValues(field) ){
			throw new FieldFullException(ContactListImpl.fieldName(field) + " holds at most "
					+ ContactListImpl.maxValues(field) + " value(s)");
		}
		values.addElement(new Value(attributes, data));
	}

	/** The stored value, not a copy; only the list's file writer reads it. */
	Object data(int field, int index)
	{
		return value(field, index).data;
	}

	/** Makes uid the one UID value. */
	void putUid(String uid)
	{
		Vector values = values(UID);
		values.removeAllElements();
		values.addElement(new Value(ATTR_NONE, uid));
	}

	ContactImpl copyFor(ContactListImpl owner)
	{
		ContactImpl copy = new ContactImpl(owner);
		copy.uid = uid;
		Enumeration keys = fields.keys();
		while( keys.hasMoreElements() ){
			Object key = keys.nextElement();
			copy.fields.put(key, ((Vector)fields.get(key)).clone());
		}
		return copy;
	}

	/**
	 * True if each value of the template is matched by a value of this contact in the same field
	 * that has at least the template value's attributes. Strings match when they contain the
	 * template's string, ignoring case; in string arrays each non-null template element must match
	 * this way; other types must be equal.
	 */
	boolean matches(ContactImpl template)
	{
		Enumeration keys = template.fields.keys();
		while( keys.hasMoreElements() ){
			Object key = keys.nextElement();
			Vector wanted = (Vector)template.fields.get(key);
			Vector have = (Vector)fields.get(key);
			for( int i = 0; i < wanted.size(); i++ ){
				if( !containsValue(have, (Value)wanted.elementAt(i)) ){ return false; }
			}
		}
		return true;
	}

	private static boolean containsValue(Vector have, Value wanted)
	{
		if( have == null ){ return false; }
		for( int i = 0; i < have.size(); i++ ){
			Value value = (Value)have.elementAt(i);
			if( (value.attributes & wanted.attributes) == wanted.attributes && dataMatches(wanted.data, value.data) ){
				return true;
			}
		}
		return false;
	}

	private static boolean dataMatches(Object wanted, Object data)
	{
		if( wanted instanceof String ){
			return containsIgnoreCase((String)data, (String)wanted);
		}
		if( wanted instanceof String[] ){
			String[] wantedArray = (String[])wanted;
			String[] array = (String[])data;
			for( int i = 0; i < wantedArray.length; i++ ){
				if( wantedArray[i] != null && (array[i] == null || !containsIgnoreCase(array[i], wantedArray[i])) ){
					return false;
				}
			}
			return true;
		}
		if( wanted instanceof byte[] ){
			return Arrays.equals((byte[])wanted, (byte[])data);
		}
		return wanted.equals(data);
	}

	private static boolean containsIgnoreCase(String text, String part)
	{
		return text.toLowerCase().indexOf(part.toLowerCase()) >= 0;
	}

	private Object get(int field, int index, int type)
	{
		checkType(field, type);
		return value(field, index).data;
	}

	private void set(int field, int index, int attributes, int type, Object data)
	{
		checkValue(field, type, data);
		value(field, index);
		values(field).setElementAt(new Value(attributes, data), index);
	}

	private Value value(int field, int index)
	{
		Vector values = values(field);
		if( index < 0 || index >= values.size() ){
			throw new IndexOutOfBoundsException(ContactListImpl.fieldName(field) + " has no value " + index
					+ " (it has " + values.size() + ")");
		}
		return (Value)values.elementAt(index);
	}

	/** The values of a field; throws IllegalArgumentException for a field the list does not have. */
	private Vector values(int field)
	{
		ContactListImpl.dataType(field);
		Integer key = Integer.valueOf(field);
		Vector values = (Vector)fields.get(key);
		if( values == null ){
			values = new Vector();
			fields.put(key, values);
		}
		return values;
	}

	private static void checkType(int field, int type)
	{
		if( ContactListImpl.dataType(field) != type ){
			throw new IllegalArgumentException(ContactListImpl.fieldName(field) + " is not of data type " + type);
		}
	}

	private static void checkValue(int field, int type, Object data)
	{
		checkType(field, type);
		if( data == null ){
			throw new NullPointerException("No value given for " + ContactListImpl.fieldName(field));
		}
		if( type == STRING_ARRAY && ((String[])data).length != ContactListImpl.arraySize(field) ){
			throw new IllegalArgumentException(ContactListImpl.fieldName(field) + " needs an array of "
					+ ContactListImpl.arraySize(field) + " elements");
		}
	}
}
