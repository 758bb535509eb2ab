/*
 * Stand-in for the phone's PIM (JSR-75) address book, used when running on MicroEmulator,
 * which has no PIM package. Only what CellBackup calls is here.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The phone's one contact list. Every open list shares the same committed contacts. They are
 * read from the file named by the system property pim.contacts each time the list is opened, and
 * the whole file is written again on every commit and removeContact (to FILE.tmp, then renamed
 * over FILE). Without the property the contacts live in memory only, for as long as the JVM runs.
 *
 * <pre>
 * File format: UTF-8 text, one line per value, meant to be read and edited by hand.
 *
 *   # Lines starting with '#' are comments.
 *   LAST_UID=2
 *
 *   UID;;1
 *   NAME;;Lindqvist;Anna;;;
 *   TEL;MOBILE|PREFERRED;+46 70 123 45 67
 *   TEL;WORK;+46 8 555 010 00
 *   ADDR;HOME;;;Storgatan 1;Uppsala;Uppsala lan;753 20;Sweden
 *
 *   UID;;2
 *   ...
 *
 * - One contact per block; blocks are separated by blank lines.
 * - Each line is FIELD;ATTRIBUTES;value. FIELD is a Contact field name: ADDR BIRTHDAY CLASS EMAIL
 *   FORMATTED_ADDR FORMATTED_NAME NAME NICKNAME NOTE ORG PHOTO PHOTO_URL PUBLIC_KEY
 *   PUBLIC_KEY_STRING REVISION TEL TITLE UID URL. ATTRIBUTES are names from ASST AUTO FAX HOME
 *   MOBILE OTHER PAGER SMS WORK PREFERRED joined by '|' in any order, or nothing. A field with
 *   several values has one line per value, in value index order.
 * - The value runs to the end of the line. By data type:
 *     STRING               as is.
 *     STRING_ARRAY         elements in index order separated by ';'. NAME (5 elements):
 *       (NAME, ADDR)       family;given;other;prefix;suffix. ADDR (7 elements):
 *                          pobox;extra;street;locality;region;postalcode;country.
 *                          An empty element is unset (null); missing trailing elements are
 *                          unset; \e marks an empty string that is set.
 *     DATE                 milliseconds since 1970-01-01 00:00 UTC.
 *       (BIRTHDAY, REVISION)
 *     INT (CLASS)          decimal: 200 confidential, 201 private, 202 public.
 *     BINARY               Base64.
 *       (PHOTO, PUBLIC_KEY)
 * - Escapes in values: \n newline, \r carriage return, \\ backslash, \; semicolon (needed only in
 *   NAME and ADDR elements), \e nothing.
 * - UID is a number the list gives a contact when it is first committed. A contact read without a
 *   UID, or with one used earlier in the file, gets a new one. LAST_UID=n (optional) is the highest
 *   number given so far, so that numbers of removed contacts are not given again.
 * Comments and layout written by hand are not kept when the list writes the file.
 * </pre>
 */
final class ContactListImpl implements ContactList
{
	static final String PROPERTY = "pim.contacts";

	/** The supported fields, in the order getFields() returns them and the file lists them. */
	static final int[] FIELDS = {
		Contact.UID, Contact.NAME, Contact.FORMATTED_NAME, Contact.NICKNAME, Contact.ORG, Contact.TITLE,
		Contact.TEL, Contact.EMAIL, Contact.ADDR, Contact.FORMATTED_ADDR, Contact.URL, Contact.BIRTHDAY,
		Contact.NOTE, Contact.CLASS, Contact.PHOTO, Contact.PHOTO_URL, Contact.PUBLIC_KEY,
		Contact.PUBLIC_KEY_STRING, Contact.REVISION
	};
	private static final String[] FIELD_NAMES = {
		"UID", "NAME", "FORMATTED_NAME", "NICKNAME", "ORG", "TITLE",
		"TEL", "EMAIL", "ADDR", "FORMATTED_ADDR", "URL", "BIRTHDAY",
		"NOTE", "CLASS", "PHOTO", "PHOTO_URL", "PUBLIC_KEY",
		"PUBLIC_KEY_STRING", "REVISION"
	};
	private static final int[] DATA_TYPES = {
		PIMItem.STRING, PIMItem.STRING_ARRAY, PIMItem.STRING, PIMItem.STRING, PIMItem.STRING, PIMItem.STRING,
		PIMItem.STRING, PIMItem.STRING, PIMItem.STRING_ARRAY, PIMItem.STRING, PIMItem.STRING, PIMItem.DATE,
		PIMItem.STRING, PIMItem.INT, PIMItem.BINARY, PIMItem.STRING, PIMItem.BINARY,
		PIMItem.STRING, PIMItem.DATE
	};
	/** How many values each field can hold. */
	private static final int[] MAX_VALUES = {
		1, 1, 1, 1, 1, 1,
		10, 5, 3, 3, 3, 1,
		1, 1, 1, 1, 1,
		1, 1
	};

	/** In the order the file lists them, PREFERRED last. */
	private static final int[] ATTRIBUTES = {
		Contact.ATTR_ASST, Contact.ATTR_AUTO, Contact.ATTR_FAX, Contact.ATTR_HOME, Contact.ATTR_MOBILE,
		Contact.ATTR_OTHER, Contact.ATTR_PAGER, Contact.ATTR_SMS, Contact.ATTR_WORK, Contact.ATTR_PREFERRED
	};
	private static final String[] ATTRIBUTE_NAMES = {
		"ASST", "AUTO", "FAX", "HOME", "MOBILE", "OTHER", "PAGER", "SMS", "WORK", "PREFERRED"
	};
	/** The attribute bits the list keeps; other bits are dropped, as for unsupported attributes. */
	static final int ALL_ATTRIBUTES = 1023;

	private static final String LAST_UID = "LAST_UID=";

	/** The committed contacts (ContactImpl copies), in the order they were added. */
	private static final Vector stored = new Vector();
	private static long lastUid = 0;
	/** The file the contacts were read from and are written to; null when in memory only. */
	private static String file = null;

	private final int mode;
	private boolean open = true;

	private ContactListImpl(int mode)
	{
		this.mode = mode;
	}

	static ContactListImpl open(int mode) throws PIMException
	{
		String name = System.getProperty(PROPERTY);
		if( name != null && name.length() == 0 ){ name = null; }

		synchronized( stored ){
			if( name != null ){
				load(name);
			}
			else if( file != null ){
				// Contacts read from a file do not carry over into a list kept in memory.
				stored.removeAllElements();
				lastUid = 0;
			}
			file = name;
		}
		return new ContactListImpl(mode);
	}

	public void close() throws PIMException
	{
		checkOpen();
		open = false;
	}

	/** Copies of the committed contacts; changes to them count once they are committed. */
	public Enumeration items() throws PIMException
	{
		return select(null);
	}

	public Enumeration items(PIMItem matchingItem) throws PIMException
	{
		if( matchingItem == null ){ throw new NullPointerException("No item to match"); }
		if( !(matchingItem instanceof ContactImpl) ){
			throw new IllegalArgumentException("Not an item of a contact list");
		}
		return select((ContactImpl)matchingItem);
	}

	public boolean isSupportedField(int field){ return indexOf(field) >= 0; }

	public int getFieldDataType(int field){ return dataType(field); }

	public int stringArraySize(int stringArrayField){ return arraySize(stringArrayField); }

	public Contact createContact()
	{
		return new ContactImpl(this);
	}

	public void removeContact(Contact contact) throws PIMException
	{
		if( contact == null ){ throw new NullPointerException("No contact given"); }
		checkWritable();

		synchronized( stored ){
			int index = (contact instanceof ContactImpl) ? indexOf(((ContactImpl)contact).uid) : -1;
			if( index < 0 ){
				throw new PIMException("The contact is not in the list", PIMException.GENERAL_ERROR);
			}
			Object removed = stored.elementAt(index);
			stored.removeElementAt(index);
			try{
				save();
			}
			catch( PIMException e ){
				stored.insertElementAt(removed, index);
				throw e;
			}
		}
	}

	/**
	 * Stores a copy of the item, replacing the copy stored under its UID. A new item gets the next
	 * UID, in the stored copy and in the item. An item removed earlier is stored again.
	 */
	void commit(ContactImpl item) throws PIMException
	{
		checkWritable();

		synchronized( stored ){
			long previousLastUid = lastUid;
			String uid = item.uid;
			if( uid == null ){ uid = String.valueOf(++lastUid); }

			ContactImpl copy = item.copyFor(null);
			copy.uid = uid;
			copy.putUid(uid);

			int index = indexOf(uid);
			Object previous = null;
			if( index >= 0 ){
				previous = stored.elementAt(index);
				stored.setElementAt(copy, index);
			}
			else{
				stored.addElement(copy);
			}
			try{
				save();
			}
			catch( PIMException e ){
				if( previous != null ){ stored.setElementAt(previous, index); }
				else{ stored.removeElement(copy); }
				lastUid = previousLastUid;
				throw e;
			}
			item.uid = uid;
			item.putUid(uid);
		}
	}

	private Enumeration select(ContactImpl template) throws PIMException
	{
		checkOpen();
		if( mode == PIM.WRITE_ONLY ){ throw new SecurityException("The contact list was opened WRITE_ONLY"); }

		Vector result = new Vector();
		synchronized( stored ){
			for( int i = 0; i < stored.size(); i++ ){
				ContactImpl contact = (ContactImpl)stored.elementAt(i);
				if( template == null || contact.matches(template) ){
					result.addElement(contact.copyFor(this));
				}
			}
		}
		return result.elements();
	}

	private void checkOpen() throws PIMException
	{
		if( !open ){ throw new PIMException("The contact list is closed", PIMException.LIST_CLOSED); }
	}

	private void checkWritable() throws PIMException
	{
		checkOpen();
		if( mode == PIM.READ_ONLY ){ throw new SecurityException("The contact list was opened READ_ONLY"); }
	}

	private static int indexOf(String uid)
	{
		if( uid == null ){ return -1; }
		for( int i = 0; i < stored.size(); i++ ){
			if( uid.equals(((ContactImpl)stored.elementAt(i)).uid) ){ return i; }
		}
		return -1;
	}

	private static int indexOf(int field)
	{
		for( int i = 0; i < FIELDS.length; i++ ){
			if( FIELDS[i] == field ){ return i; }
		}
		return -1;
	}

	/** Throws IllegalArgumentException for a field the list does not have. */
	static int dataType(int field)
	{
		int i = indexOf(field);
		if( i < 0 ){ throw new IllegalArgumentException("Unsupported field: " + field); }
		return DATA_TYPES[i];
	}

	static int maxValues(int field){ return MAX_VALUES[indexOf(field)]; }

	static int arraySize(int field)
	{
		if( dataType(field) != PIMItem.STRING_ARRAY ){
			throw new IllegalArgumentException(fieldName(field) + " is not a string array");
		}
		return field == Contact.NAME ? 5 : 7;
	}

	static String fieldName(int field)
	{
		int i = indexOf(field);
		return i < 0 ? String.valueOf(field) : FIELD_NAMES[i];
	}

	/** Replaces the stored contacts with those of the file; a missing file is an empty list. */
	private static void load(String name) throws PIMException
	{
		Vector contacts = new Vector();
		long last = 0;
		File source = new File(name);

		if( source.exists() ){
			BufferedReader in = null;
			int lineNumber = 0;
			try{
				in = new BufferedReader(new InputStreamReader(new FileInputStream(source), "UTF-8"));
				ContactImpl contact = null;
				String line;
				while( (line = in.readLine()) != null ){
					lineNumber++;
					if( lineNumber == 1 && line.startsWith("\uFEFF") ){ line = line.substring(1); }

					if( line.trim().length() == 0 ){
						contact = null;
					}
					else if( line.startsWith("#") ){
						continue;
					}
					else if( line.startsWith(LAST_UID) ){
						last = Math.max(last, Long.parseLong(line.substring(LAST_UID.length()).trim()));
					}
					else{
						if( contact == null ){
							contact = new ContactImpl(null);
							contacts.addElement(contact);
						}
						readValue(contact, line);
					}
				}
			}
			catch( IOException e ){
				throw new PIMException("Cannot read " + name + ": " + e, PIMException.LIST_NOT_ACCESSIBLE);
			}
			catch( RuntimeException e ){
				throw new PIMException(name + " line " + lineNumber + ": " + e.getMessage(), PIMException.LIST_NOT_ACCESSIBLE);
			}
			finally{
				if( in != null ){
					try{ in.close(); } catch( IOException e ){}
				}
			}
		}

		for( int i = 0; i < contacts.size(); i++ ){
			ContactImpl contact = (ContactImpl)contacts.elementAt(i);
			if( contact.countValues(Contact.UID) > 0 ){
				last = Math.max(last, uidNumber(contact.getString(Contact.UID, 0)));
			}
		}
		Hashtable used = new Hashtable();
		for( int i = 0; i < contacts.size(); i++ ){
			ContactImpl contact = (ContactImpl)contacts.elementAt(i);
			String uid = contact.countValues(Contact.UID) > 0 ? contact.getString(Contact.UID, 0) : null;
			if( uid == null || used.containsKey(uid) ){
				uid = String.valueOf(++last);
				contact.putUid(uid);
			}
			used.put(uid, uid);
			contact.uid = uid;
		}

		stored.removeAllElements();
		for( int i = 0; i < contacts.size(); i++ ){ stored.addElement(contacts.elementAt(i)); }
		lastUid = last;
	}

	/** The number made of a UID's digits (as the MIDlet reads it), or 0. */
	private static long uidNumber(String uid)
	{
		StringBuffer digits = new StringBuffer();
		for( int i = 0; i < uid.length(); i++ ){
			if( Character.isDigit(uid.charAt(i)) ){ digits.append(uid.charAt(i)); }
		}
		if( digits.length() == 0 || digits.length() > 18 ){ return 0; }
		return Long.parseLong(digits.toString());
	}

	/** Adds the value of one FIELD;ATTRIBUTES;value line to the contact. */
	private static void readValue(ContactImpl contact, String line)
	{
		int first = line.indexOf(';');
		int second = first < 0 ? -1 : line.indexOf(';', first + 1);
		if( second < 0 ){ throw new IllegalArgumentException("expected FIELD;ATTRIBUTES;value"); }

		String fieldName = line.substring(0, first).trim();
		int field = -1;
		for( int i = 0; i < FIELDS.length; i++ ){
			if( FIELD_NAMES[i].equalsIgnoreCase(fieldName) ){ field = FIELDS[i]; }
		}
		if( field < 0 ){ throw new IllegalArgumentException("unknown field " + fieldName); }

		int attributes = 0;
		String[] names = split(line.substring(first + 1, second), '|');
		for( int i = 0; i < names.length; i++ ){
			String attributeName = names[i].trim();
			if( attributeName.length() == 0 ){ continue; }
			int attribute = 0;
			for( int j = 0; j < ATTRIBUTES.length; j++ ){
				if( ATTRIBUTE_NAMES[j].equalsIgnoreCase(attributeName) ){ attribute = ATTRIBUTES[j]; }
			}
			if( attribute == 0 ){ throw new IllegalArgumentException("unknown attribute " + attributeName); }
			attributes |= attribute;
		}

		String text = line.substring(second + 1);
		int type = dataType(field);
		Object data;
		switch( type ){
			case PIMItem.STRING_ARRAY:{
				String[] elements = split(text, ';');
				String[] array = new String[arraySize(field)];
				if( elements.length > array.length ){
					throw new IllegalArgumentException(fieldName + " has at most " + array.length + " elements");
				}
				for( int i = 0; i < elements.length; i++ ){
					array[i] = elements[i].length() == 0 ? null : unescape(elements[i]);
				}
				data = array;
				break;
			}
			case PIMItem.DATE:   data = Long.valueOf(text.trim()); break;
			case PIMItem.INT:    data = Integer.valueOf(text.trim()); break;
			case PIMItem.BINARY: data = Base64.getDecoder().decode(text.trim()); break;
			default:             data = unescape(text);
		}
		contact.add(field, attributes, type, data);
	}

	/** Writes all stored contacts to the file, if there is one. */
	private static void save() throws PIMException
	{
		if( file == null ){ return; }

		StringBuffer text = new StringBuffer();
		text.append("# Phone address book of the JSR-75 PIM stand-in (format: see ContactListImpl.java).\n");
		text.append("# One contact per block, one FIELD;ATTRIBUTES;value line per value.\n");
		text.append(LAST_UID).append(lastUid).append('\n');

		for( int i = 0; i < stored.size(); i++ ){
			ContactImpl contact = (ContactImpl)stored.elementAt(i);
			text.append('\n');
			for( int f = 0; f < FIELDS.length; f++ ){
				for( int j = 0; j < contact.countValues(FIELDS[f]); j++ ){
					text.append(FIELD_NAMES[f]).append(';');
					writeAttributes(text, contact.getAttributes(FIELDS[f], j));
					text.append(';');
					writeData(text, DATA_TYPES[f], contact.data(FIELDS[f], j));
					text.append('\n');
				}
			}
		}

		File target = new File(file);
		File temp = new File(file + ".tmp");
		try{
			Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
			try{
				out.write(text.toString());
			}
			finally{
				out.close();
			}
			Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch( IOException e ){
			throw new PIMException("Cannot write " + file + ": " + e, PIMException.UPDATE_ERROR);
		}
	}

	private static void writeAttributes(StringBuffer text, int attributes)
	{
		boolean first = true;
		for( int i = 0; i < ATTRIBUTES.length; i++ ){
			if( (attributes & ATTRIBUTES[i]) != 0 ){
				if( !first ){ text.append('|'); }
				text.append(ATTRIBUTE_NAMES[i]);
				first = false;
			}
		}
	}

	private static void writeData(StringBuffer text, int type, Object data)
	{
		switch( type ){
			case PIMItem.STRING_ARRAY:{
				String[] array = (String[])data;
				for( int i = 0; i < array.length; i++ ){
					if( i > 0 ){ text.append(';'); }
					if( array[i] == null ){ continue; }
					if( array[i].length() == 0 ){ text.append("\\e"); }
					else{ escape(text, array[i], true); }
				}
				break;
			}
			case PIMItem.BINARY:
				text.append(Base64.getEncoder().encodeToString((byte[])data));
				break;
			case PIMItem.STRING:
				escape(text, (String)data, false);
				break;
			default:
				text.append(data);
		}
	}

	private static void escape(StringBuffer text, String value, boolean inArray)
	{
		for( int i = 0; i < value.length(); i++ ){
			char c = value.charAt(i);
			switch( c ){
				case '\\': text.append("\\\\"); break;
				case '\n': text.append("\\n"); break;
				case '\r': text.append("\\r"); break;
				case ';':  text.append(inArray ? "\\;" : ";"); break;
				default:   text.append(c);
			}
		}
	}

	private static String unescape(String value)
	{
		StringBuffer result = new StringBuffer();
		for( int i = 0; i < value.length(); i++ ){
			char c = value.charAt(i);
			if( c != '\\' || i + 1 == value.length() ){
				result.append(c);
				continue;
			}
			c = value.charAt(++i);
			switch( c ){
				case 'n': result.append('\n'); break;
				case 'r': result.append('\r'); break;
				case 'e': break;
				default:  result.append(c);
			}
		}
		return result.toString();
	}

	/** Splits at each separator not escaped by a backslash; escapes are left in the parts. */
	private static String[] split(String text, char separator)
	{
		Vector parts = new Vector();
		StringBuffer part = new StringBuffer();
		for( int i = 0; i < text.length(); i++ ){
			char c = text.charAt(i);
			if( c == '\\' && i + 1 < text.length() ){
				part.append(c).append(text.charAt(++i));
			}
			else if( c == separator ){
				parts.addElement(part.toString());
				part.setLength(0);
			}
			else{
				part.append(c);
			}
		}
		parts.addElement(part.toString());
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
