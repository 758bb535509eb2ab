package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.FieldEmptyException;
import javax.microedition.pim.FieldFullException;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.rms.RecordStoreException;

/**
 * Phonebook store backed by the JSR-75 PIM contact list.
 */
public class Jsr75Phonebook implements Protocol, AppCallbacks
{

	static public boolean debug = false;

	// Maps CDE keys (JSR-75 field ID << 32 | attribute) to CdeEntry objects
	private static Hashtable cdeTable = new Hashtable();

	private ContactList contactList;
	private Enumeration contactEnum = null;
	private String[] nameArray = null; // For String[] representations of NAME and ADDRESS fields
	private String[] addressArray = null;
    private String[] serialFormats = null;
	private PIM pim = null;

	private static boolean excludeSimContacts = true; // Excludes all sim-based contacts from sync set

	private volatile boolean cancelled = false;
	private Object lock = new Object();

    /**  Defines an array mapping protocol field indexes to JSR-75 field IDs */
    public int[] fieldIds = {
		Contact.NAME, Contact.NAME, Contact.NAME, Contact.NICKNAME, Contact.FORMATTED_NAME, Contact.ORG, Contact.TITLE,
		Contact.ADDR, Contact.ADDR, Contact.ADDR, Contact.ADDR, Contact.ADDR,
		Contact.URL, -1, Contact.EMAIL, -1,
		Contact.TEL, Contact.TEL, Contact.TEL, -1,
		Contact.TEL, Contact.TEL, Contact.TEL, Contact.TEL, Contact.TEL,
		Contact.BIRTHDAY, -1, Contact.NOTE, -1,
		Contact.EMAIL, Contact.EMAIL, -1, -1, -1,
		Contact.ADDR, Contact.ADDR, Contact.ADDR, Contact.ADDR, Contact.ADDR,
		Contact.TEL, Contact.TEL,
		Contact.ADDR, Contact.ADDR
	};

	 /** Defines an array mapping protocol field indexes to JSR-75 field attribute IDs */
	public int[] attributeIds = {
		0, 0, 0, 0, 0, 0, 0,
		Contact.ATTR_HOME, Contact.ATTR_HOME, Contact.ATTR_HOME, Contact.ATTR_HOME, Contact.ATTR_HOME,
		0, 0, 0, 0,
		Contact.ATTR_WORK, Contact.ATTR_HOME, Contact.ATTR_FAX, 0,
		Contact.ATTR_PREFERRED, Contact.ATTR_MOBILE, Contact.ATTR_PAGER, 0, Contact.ATTR_OTHER,
		0, 0, 0, 0,
		Contact.ATTR_HOME, Contact.ATTR_WORK, 0, 0, 0,
		Contact.ATTR_WORK, Contact.ATTR_WORK, Contact.ATTR_WORK, Contact.ATTR_WORK, Contact.ATTR_WORK,
		0, 0,
		Contact.ATTR_HOME, Contact.ATTR_WORK
	};

	/**  Defines an array mapping protocol field indexes to JSR-75 field data types*/
	public int[] dataTypes = {
		PIMItem.STRING_ARRAY, PIMItem.STRING_ARRAY, PIMItem.STRING_ARRAY,
		PIMItem.STRING, PIMItem.STRING, PIMItem.STRING, PIMItem.STRING,
		PIMItem.STRING_ARRAY, PIMItem.STRING_ARRAY, PIMItem.STRING_ARRAY, PIMItem.STRING_ARRAY, PIMItem.STRING_ARRAY,
		PIMItem.STRING, -1, PIMItem.STRING, -1,
		PIMItem.STRING, PIMItem.STRING, PIMItem.STRING, -1,
		PIMItem.STRING, PIMItem.STRING, PIMItem.STRING, PIMItem.STRING, PIMItem.STRING,
		PIMItem.DATE, -1, PIMItem.STRING, -1,
		PIMItem.STRING, PIMItem.STRING, -1, -1, -1,
		PIMItem.STRING_ARRAY, PIMItem.STRING_ARRAY, PIMItem.STRING_ARRAY, PIMItem.STRING_ARRAY, PIMItem.STRING_ARRAY,
		PIMItem.STRING, PIMItem.STRING,
		PIMItem.STRING_ARRAY, PIMItem.STRING_ARRAY
	};

	/**  Defines an array mapping protocol field indices to JSR-75 array indices */
	public int[] subfieldIndexes = {
		Contact.NAME_GIVEN, Contact.NAME_OTHER, Contact.NAME_FAMILY,
		-1, -1, -1, -1,
		Contact.ADDR_STREET, Contact.ADDR_LOCALITY, Contact.ADDR_REGION, Contact.ADDR_COUNTRY, Contact.ADDR_POSTALCODE,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		Contact.ADDR_STREET, Contact.ADDR_LOCALITY, Contact.ADDR_REGION, Contact.ADDR_COUNTRY, Contact.ADDR_POSTALCODE,
		-1, -1,
		Contact.ADDR_EXTRA, Contact.ADDR_EXTRA
	};

	/**  Defines an array mapping protocol field indices to JSR-75 grouping IDs */
	public int[] groupingIds = {
		0, 0, 0,
		-1, -2, -3, -4,
		1, 1, 1, 1, 1,
		-5, -6, -7, -8, -9, -10, -11, -12, -13, -14, -15,
		-16, -17, -18, -19, -20, -21, -22, -23, -24, -25, -26,
		2, 2, 2, 2, 2,
		-27, -28,
		1, 2
	};

	/**
	 * All zero unless the server sends a value. Only non-preferred TEL fields in setContactInfo
	 * read these flags.
	 */
	public int[] junkFillFlags = new int[43];

	/** Defines an array mapping an index to the right field that should be written */
	public int[] writeOrder = {
		21, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 42, 13, 14, 15, 16, 22, 40, 18, 17,
		19, 20, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 43, 41
	};

	/*  These are the key names used to lookup server-defined phonebook structures */
    private String phonebookPrefix = "phonebook_";
    private String fieldsKey = phonebookPrefix + "fields";
    private String attrsKey = phonebookPrefix + "attrs";
    private String datatypesKey = phonebookPrefix + "datatypes";
    private String subfieldsKey = phonebookPrefix + "subfields";
    private String groupingsKey = phonebookPrefix + "groupings";
    private String writeProgressionKey = phonebookPrefix + "write_progression";
    private String mustFillInJunkKey = phonebookPrefix + "must_fill_in_junk";
    private String supportedFieldsKey = phonebookPrefix + "supported_fields";

	/* This is good to use to mask off attributes for keying in the CDE search */
	private int attrMask = attributeIds[20] ^ 0x7fffffff;

	/**
	 * A place to store all Contact fields that can't be mapped to a
	 * protocol field.
	 */
	public Vector genericFields = new Vector();

    /**
     * Static and shared by all instances; every field counts as supported until the server sends
     * phonebook_supported_fields.
     */
    private static boolean[] supportedFields = new boolean[protocolKeys.length];
    static{
        for(int i = 0; i < supportedFields.length; ++i){
            supportedFields[i] = true;
        }
    }
    /**
     * data is a comma list of 0-based protocol ids to enable; every id not listed becomes false,
     * so "0,1,2" enables only the three NAME subfields. Parsing stops at the first out-of-range id
     * and leaves the later ids false. A non-numeric id throws NumberFormatException after all
     * flags were cleared.
     */
    public static void parseSupportedFields(final boolean[] supportedFields, final String data){

        for(int i = 0; i < supportedFields.length; ++i){
            supportedFields[i] = false;
        }

        final Vector ids = StringUtil.split(data, ",");
        for(int i = 0; i < ids.size(); ++i){

            final String protocolIdString = (String)ids.elementAt(i);
            final int protocolId = Integer.parseInt(protocolIdString);

            if( protocolId < 0 || protocolId >= supportedFields.length ){
                return;
            }
            else{
                supportedFields[protocolId] = true;
            }
        }
    }

	public Jsr75Phonebook()
	{}


	/**
	   Takes a server-defined key and its new value, and calls the appropriate
	   parse-method to update the jsr75 sync-field structures.

	   @see #initMappings()
	 */
    public final void applyServerValues( String key, String value )
	{
		Log.log(0, "Using server-defined values for: " + key);
		// Unknown keys are ignored. cdeTable reflects the new tables only after initMappings runs
		// again.
		if( key.equals(fieldsKey) ){
            parseIntArray(fieldIds, value, FIELD_MASK);
        }
		else if( key.equals(attrsKey) ){
            parseIntArray(attributeIds, value, ATTR_MASK);
        }
		else if( key.equals(datatypesKey) ){
            parseIntArray(dataTypes, value, DATATYPE_MASK);
        }
		else if( key.equals(subfieldsKey) ){
            parseIntArray(subfieldIndexes, value, NO_MASK);
        }
		else if( key.equals(groupingsKey) ){
            parseIntArray(groupingIds, value, NO_MASK);
        }
		else if( key.equals(writeProgressionKey) ){
            parseIntArray(writeOrder, value, NO_MASK);
        }
        else if( key.equals(mustFillInJunkKey) ){
            parseIntArray(junkFillFlags, value, NO_MASK);
        }
        else if(key.equals(supportedFieldsKey)){
            parseSupportedFields(supportedFields, value);
        }
	}

	private static final int NO_MASK       = -1;
	private static final int FIELD_MASK    = 0;
	private static final int ATTR_MASK     = 1;
	private static final int DATATYPE_MASK = 2;

	/**
	 * Overwrites table_out in place from a comma list. Items past the table's length are ignored
	 * and entries not given keep their values, so "5,6" changes only entries 0 and 1. A bad number
	 * is logged and rethrown after the earlier entries have been written.
	 */
	public final void parseIntArray( int[] table_out, String value_in, int maskType )
	{
		Vector items = StringUtil.split( value_in, "," );
		for( int i = 0; i < items.size(); i++ )
		{
			if( i >= table_out.length ){ return; }

			String thisValue = (String)items.elementAt(i);
			try{
			    table_out[i] = Integer.parseInt( thisValue );
                switch(maskType){
                case FIELD_MASK:
                    table_out[i] = sanitizeFieldId(table_out[i]);
                    break;
                case ATTR_MASK:
                    table_out[i] = sanitizeAttribute(table_out[i]);
                    break;
                case DATATYPE_MASK:
                    table_out[i] = sanitizeDataType(table_out[i]);
                    break;
                default:
                    break;
                }
            }
            catch(NumberFormatException e){
				Log.log(3, "JSR75.parseStringIntoArray: Server phonebook string sent unparsable int string: "+thisValue);
				throw e;
			}
		}
	}

    private static int sanitizeFieldId(int id){
        switch(id){
        case Contact.ADDR             : return id;
        case Contact.BIRTHDAY         : return id;
        case Contact.CLASS            : return id;
        case Contact.EMAIL            : return id;
        case Contact.FORMATTED_ADDR   : return id;
        case Contact.FORMATTED_NAME   : return id;
        case Contact.NAME             : return id;
        case Contact.NICKNAME         : return id;
        case Contact.NOTE             : return id;
        case Contact.ORG              : return id;
        case Contact.PHOTO            : return id;
        case Contact.PHOTO_URL        : return id;
        case Contact.PUBLIC_KEY       : return id;
        case Contact.PUBLIC_KEY_STRING: return id;
        case Contact.REVISION         : return id;
        case Contact.TEL              : return id;
        case Contact.TITLE            : return id;
        case Contact.UID              : return id;
        case Contact.URL              : return id;
        case 200                      : return id;
        case 201                      : return id;
        case 202                      : return id;

        default: return id;
        }
    }

    private static int sanitizeAttribute(int attr){
        switch(attr){
        case Contact.ATTR_NONE      : return attr;
        case Contact.ATTR_ASST      : return attr;
        case Contact.ATTR_AUTO      : return attr;
        case Contact.ATTR_FAX       : return attr;
        case Contact.ATTR_HOME      : return attr;
        case Contact.ATTR_MOBILE    : return attr;
        case Contact.ATTR_OTHER     : return attr;
        case Contact.ATTR_PAGER     : return attr;
        case Contact.ATTR_PREFERRED : return attr;
        case Contact.ATTR_SMS       : return attr;
        case Contact.ATTR_WORK      : return attr;
        default                     : return attr;
        }
    }

    private static int sanitizeDataType(int type){
        switch(type){
        case PIMItem.BINARY         : return type;
        case PIMItem.BOOLEAN        : return type;
        case PIMItem.DATE           : return type;
        case PIMItem.INT            : return type;
        case PIMItem.STRING         : return type;
        case PIMItem.STRING_ARRAY   : return type;
        default                     : return type;
        }
    }

    /** Maps a protocol subfield index for the given JSR-75 field; currently an identity mapping. */
    private static int mapProtocolValue(int jsr75Field, int subfield){
        switch(jsr75Field){
        case Contact.ADDR:
            switch(subfield){
            case Contact.ADDR_POBOX      : return subfield;
            case Contact.ADDR_EXTRA      : return subfield;
            case Contact.ADDR_STREET     : return subfield;
            case Contact.ADDR_LOCALITY   : return subfield;
            case Contact.ADDR_REGION     : return subfield;
            case Contact.ADDR_POSTALCODE : return subfield;
            case Contact.ADDR_COUNTRY    : return subfield;
            default                      : return subfield;
            }
        case Contact.NAME:
            switch(subfield){
            case Contact.NAME_FAMILY     : return subfield;
            case Contact.NAME_GIVEN      : return subfield;
            case Contact.NAME_OTHER      : return subfield;
            case Contact.NAME_PREFIX     : return subfield;
            case Contact.NAME_SUFFIX     : return subfield;
            default                      : return subfield;
            }
        default:
            break;
        }
        return subfield;
    }

    public static boolean isSupportedField(int protocolId){
        if( protocolId >= 0 && protocolId < supportedFields.length ){
            return supportedFields[protocolId];
        }
        Log.log(3, "Received invalid protocol id in isSupportedField: " + protocolId);
        return false;
    }

	/**
	   Builds the CDE table that maps JSR-75 fields and attributes to
	   protocol field indexes, using the current (possibly server-defined) mappings.
	*/
    public final void initMappings() throws CodedException
	{
    	setExcludeSimContacts(AppData.isCapEnabled("cap_syncsimcontacts"));
        Log.log(0, "Initializing JSR75 server mappings...");

    	// Every mapping table is indexed by the 0-based protocol index and is read up to
    	// protocolKeys.length. cdeTable is static and is not cleared here, so its entries persist
    	// across calls and instances. A repeated call finds existing groups by grouping id and
    	// overwrites their slots; a group keeps the length it was created with.
    	for( int i = 0; i < protocolKeys.length; i++ )
    	{
    		int protocolId = i;
			int jsr75Field= fieldIds[i];
			int jsr75Attr = attributeIds[i];
			int jsr75Type = dataTypes[i];

			subfieldIndexes[i] = mapProtocolValue(jsr75Field, subfieldIndexes[i]);
            int jsr75Index = subfieldIndexes[i];

			// Shared ids (0 NAME, 1 home ADDR, 2 work ADDR) join subfields into one array value.
			// Each scalar field has its own negative id, so scalar fields with the same key get
			// separate groups that are used in turn.
			int groupingId = groupingIds[i];

			/* Skip native-unsupported fields and fields unknown to the server */
			if( jsr75Field != -1 && isSupportedField(i) )
			{
				// Recomputed here so a server-defined attributeIds[20] changes the mask used by
				// readContact and by the update paths.
				attrMask = attributeIds[20] ^ 0x7fffffff;
				long key = buildCdeKey(jsr75Field, jsr75Attr, false);

				if (debug) Log.log( 0, "Setting CDE with key: " + key );

				//+-------------------------------------------------------------
				//| Look up CdeEntry by key.
				//| Create it if needed, init it, and add it to the CDE table.
				//+-------------------------------------------------------------
				CdeEntry cdeEntry = (CdeEntry)cdeTable.get( new Long(key) );
				if( cdeEntry == null )
				{
					/* The CdeEntry constructor inits fieldId, attr and datatype */
					cdeEntry = new CdeEntry( jsr75Field, jsr75Attr, jsr75Type );
				}

				/* Find Group in CdeEntry.  If not found, Add the CdeGroup and update the table */
				int groupIndex = cdeEntry.indexOfGroupId(groupingId);
				// A scalar field stores its protocol index in slot 0, the slot addFieldFromCde
				// reads for DATE and STRING.
				if( jsr75Index == -1 ){ jsr75Index = 0; }

				if( groupIndex == -1 )
				{
					int grpLen = 1;
					// Requires openPhonebook() first: with contactList null, this line throws for
					// any STRING_ARRAY mapping. A STRING_ARRAY field the device lacks gets a
					// one-slot group, so setGroupElement rejects every subfield index above 0.
					if( jsr75Type == PIMItem.STRING_ARRAY && contactList.isSupportedField(jsr75Field) )
					{
						grpLen = contactList.stringArraySize(jsr75Field);
					}
					int[] group = new int[grpLen];
					// Subfields no protocol field maps to stay -1 and are not read.
					for( int k = 0; k < grpLen; k++ ){ group[k] = -1; }
					groupIndex = cdeEntry.addGroup( groupingId, group );
					cdeTable.put( new Long(key), cdeEntry );
				}

				// Records which protocol index receives subfield jsr75Index for this grouping.
				cdeEntry.setGroupElement( groupIndex, jsr75Index, protocolId );
			}
		}

		Log.log( 0, "Finished initializing JSR75 server mappings." );

    }

	/** Sets or clears debug mode */
	public final void setDebug(boolean on){ debug = on; }

	public final boolean isDebug(){ return debug; }

	/**
	 * The capability means SIM contacts are synced, so true clears the exclusion flag.
	 */
	public static void setExcludeSimContacts(boolean syncSimContacts){ excludeSimContacts = !syncSimContacts; }


	/**
	   Not threadsafe, must be done by one thread at a time.
	   Precondition is that the Phonebook must already be opened
	   with openPhonebook().

	   @see #openPhonebook()
	   @see #checkCancelled()

	   @throws SecurityException - if application not authorized to access the PIM
	   @throws CodedException if the phonebook is not open or the commit failed
	   @throws InterruptedException if the operation is cancelled.
	*/
	public final long addContact(final ContactDto dto)
		throws SecurityException,CodedException,InterruptedException
	{
		checkCancelled();
		if( debug ) Log.log( 0, "(+) JSR-75(PB).add" );

		ensureOpen();
		Contact contact = contactList.createContact();
		setContactInfo(contact, dto);
		// The id is read from the UID of the contact that setContactInfo has just committed.
		long contactId = contactId(contact);

		if( debug ){ Log.log( 0, "  End of add record (id: "+contactId+")" ); }
		if( debug ){ Log.log( 0,  "(-) JSR-75(PB).add" ); }

        return contactId;
	}

	private void addStringField(Contact contact, int jsr75Field, int jsr75Attr, ContactDto dto, long protocolKey)
			throws InterruptedException{
		checkCancelled();

		String cdeValue = dto.getEntryName(protocolKey);
		if( cdeValue == null ) return;

		// Failures are logged and the contact is still committed without this value.
		try{
			if (debug) Log.log(0, "        * " +  fieldName(jsr75Field) + "." + attributeName(jsr75Attr) + ": " + cdeValue );
			contact.addString(jsr75Field, jsr75Attr, cdeValue);
		}
		catch( FieldFullException e ){
			e.printStackTrace();
			Log.log( 3, "JSR-75(PB).aCS - Field_FULL_Ex on contact " + contactId(contact) );
		}
		catch( FieldEmptyException e ){
			e.printStackTrace();
			Log.log( 3, "JSR-75(PB).aCS - Field_EMPTY_Ex on contact " + contactId(contact) );
		}
		catch( Throwable t ){
			t.printStackTrace();
			Log.log( 3, "JSR-75(PB).aCS - Throwable on contact " + contactId(contact) );
		}

	}
	private void addDateField(Contact contact, int jsr75Field, int jsr75Attr, ContactDto dto, long protocolKey)
			throws InterruptedException{
		checkCancelled();

		String cdeValue = dto.getEntryName(protocolKey);
		if( cdeValue == null ) return;

		try{
			if (debug) Log.log(0, "        * " +  fieldName(jsr75Field) + "." + attributeName(jsr75Attr) + ": " + cdeValue );
			// DTO dates are decimal millisecond strings, as readContact produces them.
			contact.addDate(jsr75Field, jsr75Attr, Long.parseLong(cdeValue));
		}
		catch( FieldFullException e ){
			e.printStackTrace();
			Log.log( 3, "JSR-75(PB).aCS - Field_FULL_Ex on contact " + contactId(contact) );
		}
		catch( FieldEmptyException e ){
			e.printStackTrace();
			Log.log( 3, "JSR-75(PB).aCS - Field_EMPTY_Ex on contact " + contactId(contact) );
		}
        catch( NumberFormatException e ){
            e.printStackTrace();
            Log.log( 3, "JSR-75(PB).aCS - Invalid milliseconds string from gateway: " + cdeValue + ": " + e);
        }
		catch( Throwable t ){
			t.printStackTrace();
			Log.log( 3, "JSR-75(PB).aCS - Throwable on contact " + contactId(contact) );
		}

	}
	private void addStringArrayField(Contact contact, int jsr75Field, int jsr75Attr, String[] cdeValueArray)
			throws InterruptedException{
		checkCancelled();

		if( cdeValueArray == null ) return;

		if( debug ) Log.log( 0, "(+) JSR-75(PIM).addContactStringArray (field="+fieldName(jsr75Field)+", attr="+attributeName(jsr75Attr)+")" );

		try{
			// Blank subfields become " " in the caller's array, which is the shared buffer;
			// setContactInfo clears it right after.
			if (AppData.isCapEnabled("cap_fillinblankaddressfields")){
				for( int i=0; i<cdeValueArray.length; i++ ){
					if( cdeValueArray[i] == null || cdeValueArray[i].equalsIgnoreCase("") )
					{
						Log.log( 0, "Filling in blank address subfield "+i );
						cdeValueArray[i] = " ";
					}
				}
			}

			contact.addStringArray(jsr75Field, jsr75Attr, cdeValueArray);
		}
		catch( FieldFullException e ){
			e.printStackTrace();
			Log.log( 3, "JSR-75(PB).aCSA - Field_FULL_Ex on contact " + contactId(contact) );
		}
		catch( FieldEmptyException e ){
			e.printStackTrace();
			Log.log( 3, "JSR-75(PB).aCSA - Field_EMPTY_Ex on contact " + contactId(contact) );
		}
		catch( Throwable t ){
			t.printStackTrace();
			Log.log( 3, "JSR-75(PB).aCSA - Throwable on contact " + contactId(contact) );
		}

	}

	/**
	  Supports cancelling during hanging calls.
	  Sets the cancelled flag, which is checked at critical points throughout
	  call chains; once set, an InterruptedException is thrown there.
	 */
	public final void cancel(){
		// checkCancelled reads this flag, and notifyAll ends a pending waitQuietly early. Nothing
		// here resets cancelled, so after cancel() every checked call on this instance throws
		// InterruptedException.
		cancelled = true;
		synchronized(lock){
			lock.notifyAll();
		}
	}
	private static void clearArray( String[] array, int length ){
		for( int i=0; i<length; i++ ){ array[i] = null; }
	}
	private static void setArrayElement( String[] array, int subfield, String value ){
		if( array == null ){ return; }
		if( subfield < 0 || subfield >= array.length ){
			Log.log( 3, "JSR-75(PIM) - invalid STRING_ARRAY subfield index: "+subfield );
			return;
		}
		array[subfield] = value;
	}
	/**
	   Not threadsafe. <br/>
	   @see #openPhonebook()

	   @throws CodedException wraps a PIMException with the contained code: 11:closeFailed
	 */
    public final void closePhonebook() throws CodedException{
		try{
			if( contactList != null ){
				contactList.close();
				if (AppData.isCapEnabled("cap_addressbookwait")) {
					Log.log(0, "Waiting 3sec after closing address book.");
					// The 3000 ms pause returns early if cancel() is called.
					waitQuietly(3000);
				}
			}
		}
		catch( PIMException e ){
			// leaving contactList null, so that it may be opened later.
			Log.log( 0, "Failed to close phonebook: "+e);
			throw new CodedException( e.toString(), 11 );
		}
		finally{
			// Runs even when close fails, so a later openPhonebook always reopens the list and
			// builds a new enumeration.
			contactList = null;
			contactEnum = null;
		}
	}

	/**
	 * Each contact must start at cursor 0, or its values would consume the groups left over from
	 * the previous contact.
	 */
	private static void resetCdeCounters()
	{
		Enumeration allCdes = cdeTable.elements();
		while( allCdes.hasMoreElements() )
		{
			CdeEntry cdeEntry = (CdeEntry)allCdes.nextElement();
			cdeEntry.groupCursor = 0; //reset for looking up the next contact
		}
	}

	/**
	 * Not reentrant: it resets the shared CDE cursors and genericFields. updateContactInfo also
	 * calls it to build the old DTO.
	 */
	private ContactDto readContact(final Contact contact) throws InterruptedException{
		checkCancelled();

		//========================================================
		// Reinit state for this contact
		//========================================================
		resetCdeCounters();
		// Records left from the previous contact would otherwise be packed into this one's data.
		genericFields.removeAllElements();

		final ContactDto result = new ContactDto();
        final int[] fields = contact.getFields();
        final long contactId = contactId(contact);

		if(debug){ Log.log( 0, "**********CONTACT (ID: "+contactId+")**********" ); }
		if(debug){ Log.log( 0, "Contact contains " + fields.length + " field types with data" ); }

		/* Loop through each populated field */
        for( int i = 0; i < fields.length; i++ )
		{
			checkCancelled();

			/* Get field info */
			int jsr75Field  = fields[i];
			int jsr75Values = contact.countValues(jsr75Field);

			// Read at most two e-mail values when the capability is set.
			if(AppData.isCapEnabled("cap_readonlytwoemails") && jsr75Field == Contact.EMAIL && jsr75Values > 2){
				jsr75Values = 2;
			}

			/* Loop through each value in this field */
			for( int j = 0; j < jsr75Values; j++ )
			{
				int jsr75Attr = contact.getAttributes(jsr75Field, j);

				if(debug){ Log.log( 0, "    Field [" + fieldName(jsr75Field) + "] value has attribute: " + jsr75Attr ); }

				// The lookup key has the preferred bit masked off, so a preferred mobile number
				// still finds the (TEL, MOBILE) entry. The preferred copy is added separately
				// below.
				long key = buildCdeKey(jsr75Field, jsr75Attr & attrMask, true);
				CdeEntry cdeEntry = (CdeEntry)cdeTable.get( new Long(key) );
				addFieldFromCde( cdeEntry, contact, j, result, jsr75Field);

				/* If it's a phone number, always make sure preferred phone number is set. */
				if( isPreferred(jsr75Attr) && jsr75Field == Contact.TEL)
				{
					if(debug){ Log.log( 0, "Setting preferred field for " + fieldName(jsr75Field) ); }

					// The unmasked key (TEL, attributeIds[20]) makes the preferred number also
					// land in protocol field 21 (index 20), besides its attribute-specific field.
					key = buildCdeKey(jsr75Field, attributeIds[20], false);
					cdeEntry = (CdeEntry)cdeTable.get( new Long(key) );
					addFieldFromCde( cdeEntry, contact, j, result, jsr75Field);

				}
				else { if( debug ){ Log.log( 0, "This field value is not preferred"); } }

			}
		}
        // result.name carries the TEL:EMAIL:ADDR value counts, for example "2:1:0". An unsupported
        // field counts as 0, and any failure leaves name unchanged.
        try{
            String numberString = "";
            if(contact.getPIMList().isSupportedField(Contact.TEL)){
                numberString += contact.countValues(Contact.TEL);
            }
            else{
                numberString += "0";
            }

            numberString += ":";

            if(contact.getPIMList().isSupportedField(Contact.EMAIL)){
                numberString += contact.countValues(Contact.EMAIL);
            }
            else{
                numberString += "0";
            }

            numberString += ":";

            if(contact.getPIMList().isSupportedField(Contact.ADDR)){
                numberString += contact.countValues(Contact.ADDR);
            }
            else{
                numberString += "0";
            }

            result.name = numberString;
            if( debug ){
                Log.log( 0, "Setting num values string: "+numberString );
            }
        }
        catch(Throwable t){
            Log.log(3,"Unable to get the number of tel/email/addr values contained in this contact. " + t);
        }

        packGenericFields(result);

		result.contactId = contactId;

		if(debug){ Log.log( 0, "Contact has ID: " + result.contactId ); }
        return result;
	}

	private void packGenericFields(ContactDto result) {

		// Add the generic fields to the device info section of the DTO
		// but first, wrap them up in a DataOutputStream
		if( genericFields == null || genericFields.size() == 0 ){ return; }

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteStream);

		try
		{
			// result.data is an int record count followed by the writeField records back to back.
			// Records carry no length prefix, so a reader must parse each one fully to find the
			// next.
			out.writeInt(genericFields.size());
			Enumeration elements = genericFields.elements();
			while( elements.hasMoreElements() )
			{
				out.write( (byte[])elements.nextElement() );
			}
			result.data = byteStream.toByteArray();
		}
		catch( IOException e ){
			Log.log(3, "Couldn't set generic fields in device info string: " + e);
		}
	}

	private boolean isPreferred(int attr){
		if( (attr & attributeIds[20]) == attributeIds[20] )
		{ return true; } else { return false; }
	}
	/**
	 * The field id fills the high 32 bits and attr the low 32; for example field 100 with attr 8
	 * gives 429496729608. attr is sign-extended when widened, so it must be non-negative for the
	 * field bits to survive. The masked path keeps bit 31 clear while attributeIds[20] is
	 * non-negative. Every call logs at level 0 whether or not debug is set.
	 */
	private long buildCdeKey( int fieldId, int attr, boolean masked ){
		int previousAttr = attr;

		if( masked ){
			attr = attr & attrMask;
		}

		long key = ((long)fieldId << 32) | attr;
		Log.log( 0, "FieldID: " + fieldId + ", Attr(before): " + previousAttr + ", Attr(after): " + attr + ", Key: " + key );
		return key;
	}
	private void addFieldFromCde(CdeEntry cdeEntry, Contact contact, int jsr75ArrayIndex, ContactDto dto, int fieldIdForGeneric){
		// groupCursor counts the values this (field, attribute) key has already taken in the
		// current contact. With the default tables, TEL values without attributes fill protocol
		// indexes 23, 39 and 40 in that order. A fourth such value finds groupCursor 3 equal to
		// groups.size() and goes to writeField.
		if( cdeEntry == null || cdeEntry.groupCursor >= cdeEntry.groups.size() ){
			Log.log( 0, (cdeEntry == null) ? "CDE is null" : "Used Group Count: " + cdeEntry.groupCursor + ", # of Grouped Fields: " + cdeEntry.groups.size() );
			if(debug){ Log.log( 0, "Couldn't find a CDE. Adding to DeviceInfo string" ); }
			writeField(contact, fieldIdForGeneric);
		}
		else{

			if(debug){ Log.log( 0, "Setting field from CDE" ); }
			if(debug){ Log.log( 0, "    >>jsr75 field ID: " + cdeEntry.fieldId ); }
			if(debug){ Log.log( 0, "    >>jsr75 attr: " + cdeEntry.attr ); }

			// Each group holds, per JSR-75 subfield index, the protocol index that
			// receives that subfield's value. groupCursor selects the group used for
			// the current value and is advanced afterwards; readContact() resets it.
			int[] dataGroup = (int[])cdeEntry.groups.elementAt(cdeEntry.groupCursor);

			if(debug){ Log.log( 0, "    Found " + dataGroup.length + " grouped protocol fields"); }

			int dataType = cdeEntry.dataType;
			int slot = 0;

			switch( dataType )
			{
				case PIMItem.DATE:{
					// Written as decimal milliseconds, the form addDateField parses back.
					String milliString = String.valueOf( contact.getDate(cdeEntry.fieldId, jsr75ArrayIndex) );
					if(debug){
						Log.log( 0, "      *Setting protocol field "+ Protocol.protocolKeys[ dataGroup[slot] ] + " to " + contact.getDate(cdeEntry.fieldId, jsr75ArrayIndex));
					}
					dto.addEntry( protocolKeys[dataGroup[slot]], milliString );
					break;
				}
				case PIMItem.STRING:{
					long protocolKey = Protocol.protocolKeys[ dataGroup[slot] ];
					if(debug){
						Log.log( 0, "      *Setting protocol field "+ protocolKey + " to " + contact.getString(cdeEntry.fieldId, jsr75ArrayIndex));
					}
					dto.addEntry( Protocol.protocolKeys[ dataGroup[slot] ], contact.getString(cdeEntry.fieldId, jsr75ArrayIndex) );
					break;
				}
				case PIMItem.STRING_ARRAY:{
					String[] jsr75Arr = contact.getStringArray(cdeEntry.fieldId, jsr75ArrayIndex);

					// Stops at the shorter of the device array and the group. Null subfields, and
					// subfields without a protocol field, add no DTO entry.
					for( int arrIndex = 0; arrIndex < jsr75Arr.length && arrIndex < dataGroup.length; arrIndex++ )
					{
						String value = jsr75Arr[arrIndex];

						if( value != null && dataGroup[arrIndex] >= 0 )
						{
							long protocolKey = Protocol.protocolKeys[ dataGroup[arrIndex] ];
							dto.addEntry( protocolKey, value );
							if(debug){ Log.log( 0, "      *Setting protocol field "+ protocolKey + " to " + value ); }
						}
					}
					break;
				}
				default:{
					Log.log(3, "Found unsupported data type: " + dataType );
				}
			}
			// The cursor advances even for an unsupported type, so the next value with this key
			// uses the next group.
			cdeEntry.groupCursor++;
		}
	}
	/**
	 * Appends one record to genericFields: int field id, int value count, then for each value an
	 * int attribute set and a payload chosen by data type. BINARY is an int length plus bytes;
	 * BOOLEAN, DATE (long milliseconds) and INT are written as such; STRING is modified UTF-8.
	 * STRING_ARRAY is the int array size followed by (int index, UTF) pairs for non-empty elements
	 * only. Any other type writes only the attribute. Every value of the field is written, not
	 * only the one that missed a mapping, and each call appends a new record.
	 */
	public final void writeField(Contact contact, int jsr75Field){

		final ByteArrayOutputStream valueBytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(valueBytes);
		int jsr75FieldDataType;
		try{
			jsr75FieldDataType = contact.getPIMList().getFieldDataType(jsr75Field);

			/* A field can have more than one value */
			int jsr75Values  = contact.countValues(jsr75Field);
			out.writeInt(jsr75Values);

			/* Write each value of the field to the stream */
			for( int j = 0; j < jsr75Values; j++ ){

				/* Write both the value and the attribute(s) */
				out.writeInt(contact.getAttributes(jsr75Field, j));

				switch(jsr75FieldDataType){
				case PIMItem.BINARY:{
					byte[] value = contact.getBinary(jsr75Field, j);
					out.writeInt(value.length);
					out.write(value, 0, value.length);
					break;
				}
				case PIMItem.BOOLEAN:{
					boolean value = contact.getBoolean(jsr75Field, j);
					out.writeBoolean(value);
					break;
				}
				case PIMItem.DATE:{
					long value = contact.getDate(jsr75Field, j);
					out.writeLong(value);
					break;
				}
				case PIMItem.INT:{
					int value = contact.getInt(jsr75Field, j);
					out.writeInt(value);
					break;
				}
				case PIMItem.STRING:{
					String value = contact.getString(jsr75Field, j);
					// A string longer than 65535 encoded bytes makes writeUTF throw. The
					// IOException is logged below and this field's record is dropped.
					out.writeUTF(value);
					break;
				}
				case PIMItem.STRING_ARRAY:{
					String[] subfields = contact.getStringArray(jsr75Field, j);
					out.writeInt(subfields.length);
					for( int i=0; i<subfields.length; i++ ){
						String value = subfields[i];
						if( value == null || value.equals("") ){ continue; }

						out.writeInt(i);
						out.writeUTF(value);
					}
					break;
				}
				}
			}
			ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
			DataOutputStream recordOut = new DataOutputStream(recordBytes);

			recordOut.writeInt(jsr75Field);
			recordOut.write(valueBytes.toByteArray());

			genericFields.addElement(recordBytes.toByteArray());
		}
		catch(IOException e){
			Log.logFrom(3, "Unable to write field: " + e, Jsr75Phonebook.class);
		}
	}

	/**
	   @return The matching record or null if not found.
	 */
	public final Contact findContact( long recordId, boolean fastMatch )
			throws InterruptedException,CodedException{
		Enumeration matchingItems = null;
		Contact pbItem = null;

		ensureOpen();
		try{
			// The template holds only a UID and is never committed. Each result is still compared
			// by contactId below, because the list's template match is not an exact id test.
			if( fastMatch ){
				pbItem = contactList.createContact();
				pbItem.addString(Contact.UID, 0, String.valueOf(recordId));
				matchingItems = contactList.items(pbItem);
			}
			else{ matchingItems = contactList.items(); }
		}
		catch( PIMException e ){
			Log.log( 3, "JSR-75(PIM).findMatch - failed to list contacts: "+ e );
			throw new CodedException( e.toString(), 2 );
		}

		while( matchingItems.hasMoreElements() ){
			checkCancelled();

			pbItem = (Contact)matchingItems.nextElement();

			if( recordId == contactId(pbItem) ){
				return pbItem;
			}
		}
		return null;
	}

	/**
	   Removes the contact matching the DTO's contact id from the phonebook.

	   @return true once the contact was removed.

	   @throws CodedException if no matching contact exists or removing it failed.
	 */
	public final boolean deleteContact(ContactDto dto)
		throws InterruptedException,SecurityException,CodedException
	{
		checkCancelled();

		long recordId = dto.contactId;
		if( debug ) Log.log( 0, "(+) JSR-75(PIM).delete ("+recordId+")" );

		Contact contact = null;
		// The fast match runs first when the capability is set; a full scan follows if it found
		// nothing. Both paths end in the same id comparison.
		if( AppData.isCapEnabled("cap_dofastmatch") ){
			contact = findContact(recordId,true);
		}
		if( contact == null ){ contact = findContact(recordId,false); }
		if( contact == null ){
			Log.log( 3, "Couldn't find match for contact with id = "+recordId );
			throw new CodedException( "Unable to delete contact with id: "+recordId, 4 );
		}

		try{
			contactList.removeContact(contact);
			if( debug ) Log.log( 0, "(-) JSR-75(PIM).delete - SUCCESSFULLY deleted ("+recordId+")" );
		}
		catch( PIMException e ){
			Log.log( 3, "JSR-75(PIM).delete - failed to remove contact: "+ e );
			throw new CodedException( e.toString(), 4 );
		}

		if( debug ) Log.log( 0, "(-)Jsr75(PIM).delete" );

		return true;
	}

	/**
	   Deletes ALL contact hashes from the `cb_rms_contact_hash' record store.
	 */
	public final void deleteContactHashStore()
		throws InterruptedException,SecurityException,CodedException
	{
		checkCancelled();

		try{
			Log.log( 1, "JSR-75(PIM).deleteHashes - Deleting cb_rms_contact_hash..." );
			PropertyStore.deleteRecordStore( "cb_rms_contact_hash" );
		}
		catch( RecordStoreException e ){
			Log.log( 3, "JSR-75(PIM).deleteHashes - Cannot delete record store (cb_rms_contact_hash): "+ e );
			throw new CodedException( "Cannot delete record store with contact hashes: "+e );
		}
    }

    /**
	  Removes every contact from the phonebook.

	  @throws CodedException wrapping a PIMException if listing or removing contacts fails.
	 */
	public final void deletePhonebook()
			throws SecurityException,CodedException,InterruptedException{
		checkCancelled();

		Enumeration pbContacts   = null;
		Contact     pbItem       = null;

		ensureOpen();

		Log.log(0,"  Delete Phonebook" );

		try{
			pbContacts = contactList.items();
		}
		catch( PIMException e ){
			Log.log( 0, "deletePhonebook() - failed to list contacts: "+ e );
			throw new CodedException( e.toString() );
		}

		// Stops at the first failed removal; contacts removed before it stay removed.
		while( pbContacts.hasMoreElements() ){
			checkCancelled();

			pbItem = (Contact)pbContacts.nextElement();
			if (contactList.isSupportedField(Contact.FORMATTED_NAME) && pbItem.countValues(Contact.FORMATTED_NAME)>0) {
				Log.log(0 ,"    Deleting Contact: " + pbItem.getString(Contact.FORMATTED_NAME, 0));
			}
			try{
				contactList.removeContact(pbItem);
			}
			catch( PIMException e ){
				Log.log( 0, "deletePhonebook() - failed to remove contact: "+ e );
				throw new CodedException( e.toString(), 4 );
			}
		}
    }


	/** Gets a printable attribute name from an int code.  */
	private static String attributeName( int attr ){
		String stringRep = null;

		if( attr == Contact.ATTR_NONE ){ return "PIMItem.ATTR_NONE"; }
		else
		switch( attr )
		{
            case Contact.ATTR_ASST: stringRep     = "ASST"; break;
            case Contact.ATTR_AUTO: stringRep     = "AUTO"; break;
            case Contact.ATTR_FAX: stringRep      = "FAX"; break;
            case Contact.ATTR_HOME: stringRep     = "HOME"; break;
            case Contact.ATTR_MOBILE: stringRep   = "MOBILE"; break;
            case Contact.ATTR_OTHER: stringRep    = "OTHER"; break;
            case Contact.ATTR_PAGER: stringRep    = "PAGER"; break;
            case Contact.ATTR_PREFERRED: stringRep= "PREFERRED"; break;
            case Contact.ATTR_SMS: stringRep      = "SMS"; break;
            case Contact.ATTR_WORK: stringRep     = "WORK"; break;
			default: stringRep                    = "("+attr+")";
		}

		return "Contact.ATTR_"+ stringRep;
	}

	/** Gets a printable data type name from an int code.  */
	private static String dataTypeName( int type )
	{
		String stringRep = null;

		switch( type )
		{
			case PIMItem.BINARY       : return "PIMItem.BINARY";
			case PIMItem.BOOLEAN      : return "PIMItem.BOOLEAN";
			case PIMItem.DATE         : return "PIMItem.DATE";
			case PIMItem.INT          : return "PIMItem.INT";
			case PIMItem.STRING       : return "PIMItem.STRING";
			case PIMItem.STRING_ARRAY : return "PIMItem.STRING_ARRAY";
			default                   : stringRep="Unknown";
		}

		return stringRep;
	}

	/**
	 * Keeps only the digits of the UID, so "ab12-3" gives 123, and a UID without digits gives -1.
	 * A digit string above Long.MAX_VALUE makes parseLong throw NumberFormatException.
	 */
	private long contactId(final Contact contact) throws InterruptedException{
		checkCancelled();

		// A contact not yet committed has no UID.
		final String rawStringId = contact.countValues(Contact.UID) > 0 ? contact.getString(Contact.UID, 0) : "";
		final StringBuffer buf = new StringBuffer();
		for(int i = 0; i < rawStringId.length(); ++i){
			checkCancelled();

			if(!Character.isDigit(rawStringId.charAt(i))){
				continue;
			}
			else{
				buf.append(rawStringId.charAt(i));
			}
		}
		final String stringId = buf.toString();
		if(stringId == null || stringId.length() == 0){
			return -1;
		}
		else{
			return Long.parseLong(stringId);
		}
	}

	public final int getContactCount() throws CodedException, InterruptedException {
		checkCancelled();
		ensureOpen();

		int numContacts = 0;
		Enumeration pbEnum = null;

		// Get all the contacts
		try{
			pbEnum = contactList.items();
		}
		catch ( PIMException e ){
			Log.log( 0, "getNumContactsStore() - failed to list contacts: "+ e );
			throw new CodedException( e.toString() );
		}

		if (pbEnum != null){
			// Count every contact, skipping SIM contacts when they are excluded.
			while( pbEnum.hasMoreElements() ){
				checkCancelled();

				final Contact contact = (Contact)pbEnum.nextElement();

				if( excludeSimContacts == false || !isSimContact(contact) ){
					numContacts++;
				}
			}
		}
		return numContacts;
	}

	/** Gets a printable field name from an int code. */
	private static String fieldName( int jsr75Field ){
		String jsr75FieldString = null;

		switch( jsr75Field )
		{
			case Contact.NAME:           jsr75FieldString =  "NAME"; break;
			case Contact.FORMATTED_NAME: jsr75FieldString =  "FORMATTED_NAME"; break;
			case Contact.NICKNAME:       jsr75FieldString =  "NICKNAME"; break;
			case Contact.ORG:            jsr75FieldString =  "ORG"; break;
			case Contact.TITLE:          jsr75FieldString =  "TITLE"; break;
			case Contact.ADDR :          jsr75FieldString =  "ADDR"; break;
			case Contact.URL :           jsr75FieldString =  "URL"; break;
			case Contact.TEL :           jsr75FieldString =  "TEL"; break;
			case Contact.EMAIL :         jsr75FieldString =  "EMAIL"; break;
			case Contact.NOTE :          jsr75FieldString =  "NOTE"; break;
			case Contact.BIRTHDAY :      jsr75FieldString =  "BIRTHDAY"; break;
			default                      : return "("+jsr75Field+")";
		}

		return "Contact."+ jsr75FieldString;
	}



	/**
	   This method only checks internal state and does not have side effects.
	   @return true if there are more contacts; false if the phonebook hasn't been opened
	 */
	public final boolean hasMoreContacts() throws CodedException{
        if(contactEnum == null){
			Log.log(3, "Jsr75Phonebook.hME: contact enum is null.  Phonebook may not have been opened.");
			return false;
		}

		return contactEnum.hasMoreElements();
	}


	/**
	   Builds and returns a DTO from the next contact in the enumeration
	   created when the phonebook was opened.

	   @throws InterruptedException if call was cancelled.
	 */
	public final ContactDto nextContact()
			throws InterruptedException,CodedException{

		while(true){
			if(!hasMoreContacts()){
				Log.log(3, "Jsr75Phonebook.nE: No more contacts available.");
				return null;
			}

			final Contact contact = (Contact)contactEnum.nextElement();

			// getContactCount applies the same filter, so the count matches the contacts returned
			// here.
			if(excludeSimContacts && isSimContact(contact)){
				continue;
			}
			return readContact(contact);
		}
	}

	public final boolean isSimContact(final Contact contact) {
		// Device-specific field 16777216 holds an INT that is 1 for SIM contacts
		if (contactList.isSupportedField(16777216) && contact.countValues(16777216) >= 1)  {
			// Any data type other than INT counts as not a SIM contact.
			if ( (contactList.getFieldDataType(16777216)) != PIMItem.INT ) return false;
			int fieldValue = contact.getInt(16777216,0);
			if (fieldValue == 1) {
				if(debug){ Log.log( 0, "Contact is a SIM contact; excluding" ); }
				return true;
			}
		}
		return false;
	}

	/**
	   Opens the contact list if it isn't open yet.

		@throws CodedException with code 10 if opening failed.
	 */
    public final void openPhonebook() throws CodedException{

		try{
			// Opening again while already open keeps the current list and enumeration;
			// closePhonebook resets both.
			if( contactList == null ){
				pim = PIM.getInstance();
				contactList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
                serialFormats = pim.supportedSerialFormats(PIM.CONTACT_LIST);
                for(int i = 0; i < serialFormats.length; i++){
                    Log.log(1, "JSR-75(PIM).openPhonebook - Supported serial format["+i+"]: "+serialFormats[i]);
                }
				contactEnum = contactList.items();
			}
		}
		catch( PIMException e ){
			Log.log( 0, "Failed to open phonebook: "+e);
			throw new CodedException( e.toString(), 10 );
		}
	}

	/** Not threadsafe if calls are to this or write methods. */
	private void setContactInfo(Contact contact, ContactDto dto)
		throws InterruptedException,CodedException
	{
		checkCancelled();

		if( debug ) Log.log( 0, "(+) JSR-75(PIM).setContactInfo" );

		String preferredNumber       = null;
		boolean gatheringStringArray = false;
		int     index                = 0;
		int     orderIndex           = 0;
		int     lastProtocol         = -1;

		/* Clear the reusable arrays before their use */
		if( nameArray != null ){ clearArray(nameArray, nameArray.length); }
		if( addressArray != null ){ clearArray(addressArray, addressArray.length); }

		// writeOrder entries are 1-based protocol field numbers (entry 21 is index 20). The
		// default order starts with 21, the preferred TEL, so preferredNumber is known before any
		// other TEL is written. A later TEL whose value equals preferredNumber gets the preferred bit.
		// All subfields of one STRING_ARRAY group must sit next to each other in writeOrder,
		// because a group is flushed as soon as the grouping id changes.
		for( orderIndex = 0; orderIndex < writeOrder.length; orderIndex++ )
		{
			index = writeOrder[orderIndex] - 1; //-1 because of -0 based arrays
			if( index < 0 || index >= fieldIds.length || index >= protocolKeys.length )
			{
				Log.log( 3, "JSR-75(PIM).sCI - invalid write order entry: "+writeOrder[orderIndex] );
				continue;
			}

			// The previous entry's group is complete because the grouping id changed. Nothing
			// after the loop flushes, so the last writeOrder entry must not be a NAME or ADDR
			// subfield, or that array is never added. The default order ends with 41, which is a
			// TEL field.
			if( gatheringStringArray && groupingIds[index] != groupingIds[lastProtocol] )
			{
				switch( fieldIds[lastProtocol] )
				{
					case Contact.ADDR:
						addStringArrayField(contact, fieldIds[lastProtocol], attributeIds[lastProtocol], addressArray);
						clearArray( addressArray, addressArray.length );
						break;
					case Contact.NAME:
						addStringArrayField(contact, fieldIds[lastProtocol], attributeIds[lastProtocol], nameArray);
						clearArray( nameArray, nameArray.length );
						break;
					default:
						Log.log( 3, "JSR-75(PIM).sCI - attempted to assign field "+ fieldName(fieldIds[index])
								+" to a STRING_ARRAY");
				}
				gatheringStringArray = false;
			}

			switch( dataTypes[index] )
			{
				case PIMItem.DATE:
					addDateField(contact, fieldIds[index], attributeIds[index], dto, protocolKeys[index]);
					break;

				case PIMItem.STRING:
					// Special handling of preferred numbers field
					if( fieldIds[index] == Contact.TEL )
					{
						int jsr75Attr = attributeIds[index];
						if( jsr75Attr == attributeIds[20] )
						{
							// The preferred field is not written itself; its number is only kept
							// to mark the matching TEL field.
							preferredNumber = dto.getEntryName(protocolKeys[index]);
							if( debug ) Log.log( 0, "JSR-75(PIM).sCI - preferred number is "+preferredNumber );
						}
						else
						{
							/* Determine if this is the preferred number or not */
							String cdeValue = dto.getEntryName(protocolKeys[index]);

							if(preferredNumber != null && cdeValue != null && preferredNumber.equals(cdeValue) )
							{ jsr75Attr |= attributeIds[20]; }

							// The empty string is also stored in the caller's dto, because
							// addStringField reads the value from dto.
							if( junkFillFlags[index] != 0 && cdeValue == null )
							{
								if( debug ) Log.log( 0, "JSR-75(PIM).sCI - must fill in junk data for "+ fieldName(fieldIds[index]) +"."+ attributeName(attributeIds[index]) );
								dto.addEntry( protocolKeys[index], "" );
								addStringField(contact, fieldIds[index], jsr75Attr, dto, protocolKeys[index]);
							}
							else{
								addStringField(contact, fieldIds[index], jsr75Attr, dto, protocolKeys[index]);
							}
						}
					}
					else{
						addStringField(contact, fieldIds[index], attributeIds[index], dto, protocolKeys[index]);
					}

					break;

				case PIMItem.STRING_ARRAY: {
					String value = dto.getEntryName(protocolKeys[index]);

					if( value != null )
					{
						gatheringStringArray = true;
						switch( fieldIds[index] )
						{
							case Contact.ADDR:
								setArrayElement( addressArray, subfieldIndexes[index], value );
								break;
							case Contact.NAME:
								setArrayElement( nameArray, subfieldIndexes[index], value );
								break;
							default:
								Log.log( 3, "JSR-75(PIM).sCI - attempted to assign field "+ fieldName(fieldIds[index])+" to a STRING_ARRAY" );
						}
					}
					break;
				}
			}
			lastProtocol = index;
		}

		try{
			if (debug) Log.log(0, "JSR-75(PIM).setContactInfo - attempting Contact.commit() ...");
			contact.commit();
		}
		catch( PIMException e ){
			Log.log( 3, "JSR-75(PIM).setContactInfo - failed to commit contact: " +e+" (err="+e.getReason()+")" );
			throw new CodedException( e.toString(), 1 );
		}

		if( debug ) Log.log( 0, "(-) JSR-75(PIM).setContactInfo" );
	}

	/**
	   This method compares the fields of a JSR-75 contact with the values from a newly arrived DTO
	   (from an update request).  To achieve this a <code>currentDto</code> is built using the existing values in
	   the record.  Every field in the DTO will be handled in one of the following ways:

	   Add() -- A value exists for a field in the new DTO, but not in the old.
	   Delete() -- A value exists for a field in the old DTO, but not in the new.
	   Update() -- A value exists in both DTOs but the value is not the same.
	   No Operation -- A value does not exist in either DTO, or is unchanged.

	   Subfields of string arrays are written as a block, and the preferred number
	   is handled separately before the other fields.

	   @throws InterruptedException if cancel() was called.
	   @throws CodedException with code 1 if the commit failed.
	 */
	private void updateContactInfo(Contact contact, ContactDto dto) throws InterruptedException,CodedException
	{
		checkCancelled();

		final String TAG = "JSR-75(PIM).uCL";

		if( debug ){ Log.log( 0, "(+) JSR-75(PIM).updateContactInfo" ); }

		//+--------------------------------------------------------
		//| Get an old DTO containing the data that needs updated
		//+--------------------------------------------------------
		ContactDto currentDto = readContact(contact);


		/* Deal with each record field one at a time.  Note the preferred number is not dealt with in this loop */
		char[] operation  = new char[fieldIds.length];
		String savedValue = null;
		String cdeValue   = null;
		int prefIndex = -1;
		// Classifies each protocol field by comparing the new dto with the contact's current
		// values: N no-op, A add, D delete, U update. Blank means null or "". prefIndex is set
		// before the support check, so protocolKeys must contain 1048576L within the first
		// fieldIds.length entries, or operation[prefIndex] below throws.
		for( int i=0; i<fieldIds.length; i++ ){
			if( Protocol.protocolKeys[i] == 1048576L ){
				prefIndex = i; //get ready to handle the preferred field last
			}
			if( !isSupportedField(i) ){
				if( debug ) Log.log( 0, TAG + " - skipping unsupported protocol field " + (i+1) );
				operation[i] = 'N';
				continue;
			}

			/* Compare DTO with old DTO to see what has changed. */
			cdeValue  = dto.getEntryName(Protocol.protocolKeys[i]); /* new values (DTO) */
			savedValue= currentDto.getEntryName(Protocol.protocolKeys[i]); /* old values (DTO) */

			if( debug ) Log.log( 0, TAG + " - protocol field " + (i+1) + ": " + savedValue + " --> " + cdeValue );

			// If the new string is blank
			if( isBlank(cdeValue) ){
				// If old slot was empty then NO-OP
				if( isBlank(savedValue) ){ operation[i] = 'N'; }
				else{ operation[i] = 'D'; }
			}
			else{
				if( isBlank(savedValue) ){ operation[i] = 'A'; }
				// If we're just going to reassign the same value then NO-OP
				else if( savedValue.equals(cdeValue) ) {operation[i] = 'N'; }
				else{
				    operation[i] = 'U';
				}
			}
			if( debug ) Log.log( 0, TAG + " - protocol field " + (i+1) + " requires the following operation: "+operation[i]);
		}

		/*------------------------------------------------------------------------------------
		   Handle preferred number field: mark the phone number field that gains or loses
		   the preferred attribute so it is rewritten below.
		  ------------------------------------------------------------------------------------*/

		String newPreferredNumber = dto.getEntryName(1048576L);
		String formerPreferred = null;
		int preferredIndex = -1;

		// This only flips a TEL field from N to U, so the update pass rewrites it with or without
		// the preferred bit. The preferred field itself is never written.
		switch( operation[prefIndex] )
		{
			case 'A':
				preferredIndex = findPreferredIndex(dto, newPreferredNumber);
				if( preferredIndex == -1 ){
					Log.log(3, TAG + " - failed to add ATTR_PREFERRED; target phone number not found in newDTO");
				}
				else{
					if( operation[preferredIndex] == 'N' ){ operation[preferredIndex] = 'U'; }
				}
				break;
			case 'D':
				formerPreferred = currentDto.getEntryName(1048576L);
				preferredIndex = findPreferredIndex(currentDto, formerPreferred);
				if( preferredIndex != -1 ){
					if( operation[preferredIndex] == 'N')
					{ operation[preferredIndex] = 'U'; }
				}
				else{
					Log.log(3, TAG + " - failed to remove ATTR_PREFERRED; not found in currentDTO");
				}
				break;
			case 'U':
				formerPreferred = currentDto.getEntryName(1048576L);
				preferredIndex  = findPreferredIndex(currentDto, formerPreferred);
				if( preferredIndex != -1 ){
					// Update preferred in pim
					boolean success = removePreferredString(contact,
						fieldIds[preferredIndex], attributeIds[preferredIndex], currentDto.getEntryName(1048576L));
					if( success ){
						preferredIndex = findPreferredIndex(dto, newPreferredNumber);
						if( preferredIndex != -1 ){
							if( operation[preferredIndex] == 'N' ){ operation[preferredIndex] = 'U'; }
						}
						else{
							Log.log(3, TAG + " - tried to update preferred, but it couldn't be found in the newDTO");
						}
					}
					else{
						Log.log( 3, TAG + " - failed to update ATTR_PREFERRED; not found in Contact" );
					}
				}
				else{
					Log.log(3, TAG + " - failed to update ATTR_PREFERRED; not found in currentDTO");
				}
				break;
		}
		operation[prefIndex] = 'N'; //make sure it gets ignored below

		/*------------------------------------------------------------------------------------
		  Handle DELETIONS
		 -------------------------------------------------------------------------------------*/
		for( int i = 0; i < operation.length; i++ )
		{
			if( operation[i] != 'D' ){ continue; }
			if( Protocol.protocolKeys[i] == 1048576L )
			{
				/* We're not deleting preferred numbers individually */
				continue;
			}

			boolean deletedField = false;
			int numValues = contact.countValues(fieldIds[i]);

			/* Ensure string arrays are ready to be updated or deleted. */
			if( numValues != 0 && dataTypes[i] == PIMItem.STRING_ARRAY )
			{ fillStringArray(fieldIds[i], currentDto, groupingIds[i]); }

			/* Loop through each value in the Contact field */
			for( int j = 0; j < numValues && !deletedField; j++ )
			{
				int jsr75Attr = contact.getAttributes(fieldIds[i], j);

				/* Process values that have the same attribute as the mapping */
				if( (jsr75Attr & attrMask) == attributeIds[i] )
				{
					switch( dataTypes[i] )
					{
						case PIMItem.DATE:
							/* Make sure the contact value is the old DTO value */
							if( contact.getDate(fieldIds[i], j) == Long.parseLong(currentDto.getEntryName(Protocol.protocolKeys[i])) )
							{
								if( debug ){ Log.log( 0, TAG + " - attempting to remove DATE field "+currentDto.getEntryName(Protocol.protocolKeys[i]) ); }
								contact.removeValue(fieldIds[i], j);
								deletedField = true;
							}
							break;

						case PIMItem.STRING:
							/* Make sure the contact value is the old DTO value */
							if( contact.getString(fieldIds[i], j).equals(currentDto.getEntryName(Protocol.protocolKeys[i])) )
							{
								if( debug ){ Log.log( 0, TAG + " - attempting to remove STRING field "+currentDto.getEntryName(Protocol.protocolKeys[i]) ); }
								if( debug ){ Log.log( 0, TAG + " - Number of data values (BEFORE): "+contact.countValues(fieldIds[i]) );
									for( int k=0; k<contact.countValues(fieldIds[i]); k++ ){
										Log.log( 0, "     *"+contact.getString(fieldIds[i], k) );
									}
								}
								contact.removeValue(fieldIds[i], j);

								if( debug ){ Log.log( 0, TAG + " - Number of data values (AFTER): "+contact.countValues(fieldIds[i]) );
									for( int k=0; k<contact.countValues(fieldIds[i]); k++ ){
										Log.log( 0, "     *"+contact.getString(fieldIds[i], k) );
									}
								}

								deletedField = true;
							}
							break;

						case PIMItem.STRING_ARRAY:
							// Deleting one subfield rewrites the whole array value from the new
							// dto. Subfields missing there become "" (or " " under
							// cap_fillinblankaddressfields) and are cleared. The value is removed
							// once all its subfields are empty. Every field of the group is then
							// marked N, so the group is handled only once.
							if( isSubset(getStringArrayBuffer(fieldIds[i]), contact.getStringArray(fieldIds[i], j)) )
							{
								if( debug ){ Log.log( 0, TAG + " - attempting to remove STRING_ARRAY subfield "+currentDto.getEntryName(Protocol.protocolKeys[i]) ); }

								addStringArrayFromDto(contact, fieldIds[i], j, dto, groupingIds[i]);

								/* Reset array field operations */
								for( int k=0; k<operation.length; k++ ){
									if( groupingIds[k] == groupingIds[i] ){ operation[k] = 'N'; }
								}
								deletedField = true;
							}
							break;
					}
				}
			}
			if( !deletedField ){
				Log.log( 3, "JSR-75(PIM).uCI - failed to delete field "+(i+1) );
			}
		}

		/*------------------------------------------------------------------------------------
		  Handle UPDATES
		 -------------------------------------------------------------------------------------*/
		for( int i = 0; i < operation.length; i++ )
		{
			if( operation[i] != 'U' ){ continue; }
			if( Protocol.protocolKeys[i] == 1048576L ){ continue; }

			boolean updatedField = false;
			int numValues = contact.countValues(fieldIds[i]);

			/* Ensure string arrays are up-to-date before updating or deleting. */
			if( numValues != 0 && dataTypes[i] == PIMItem.STRING_ARRAY )
			{
				fillStringArray(fieldIds[i], currentDto, groupingIds[i]);
			}
			/* Loop through each value in the Contact field */
			for( int j = 0; j < numValues && !updatedField; j++ )
			{
				int jsr75Attr = contact.getAttributes(fieldIds[i], j);

				if( (jsr75Attr & attrMask) == attributeIds[i] )
				{
					switch( dataTypes[i] )
					{
						case PIMItem.DATE:
							if( contact.getDate(fieldIds[i], j) == Long.parseLong(currentDto.getEntryName(Protocol.protocolKeys[i])) )
							{
								if( debug ){
									Log.log( 0, TAG + " - attempting to update DATE field from "+currentDto.getEntryName(Protocol.protocolKeys[i])+" to "+dto.getEntryName(Protocol.protocolKeys[i]) );
								}

								// Keeps the value's existing attributes. The STRING path below
								// instead writes attributeIds[i], plus the preferred bit when this
								// is the new preferred number.
								contact.setDate(fieldIds[i], j, contact.getAttributes(fieldIds[i], j), Long.parseLong(dto.getEntryName(Protocol.protocolKeys[i])));
								updatedField = true;
							}
							break;

						case PIMItem.STRING:
							if( contact.getString(fieldIds[i], j).equals(currentDto.getEntryName(Protocol.protocolKeys[i])) )
							{
								// Handle preferred
								int attr = attributeIds[i];
								if( newPreferredNumber != null && newPreferredNumber.equals(dto.getEntryName(Protocol.protocolKeys[i])) )
								{
									if( debug ) Log.log( 0, TAG + " - found the preferred phone number!" );
									attr |= attributeIds[20];
								}

								if( debug ){
									Log.log( 0, TAG + " - attempting to update STRING field from "+currentDto.getEntryName(Protocol.protocolKeys[i])+" to "+dto.getEntryName(Protocol.protocolKeys[i]) );
									Log.log( 0, "fieldID: "+fieldIds[i]+", array index: "+j+", attribute: "+attr+", value: "+dto.getEntryName(Protocol.protocolKeys[i]) );
								}

								contact.setString(fieldIds[i], j, attr, dto.getEntryName(Protocol.protocolKeys[i]));

								updatedField = true;
							}
							break;

						case PIMItem.STRING_ARRAY:
							if( isSubset(getStringArrayBuffer(fieldIds[i]), contact.getStringArray(fieldIds[i], j)) )
							{
								if( debug ){
									Log.log( 0, TAG + " - attempting to update STRING_ARRAY subfield from "+currentDto.getEntryName(Protocol.protocolKeys[i])+" to "+dto.getEntryName(Protocol.protocolKeys[i]) );
								}
								addStringArrayFromDto(contact, fieldIds[i], j, dto, groupingIds[i]);

								/* Reset array field operations */
								for( int k=0; k<operation.length; k++ ){
									if( groupingIds[k] == groupingIds[i] ){ operation[k] = 'N'; }
								}
								updatedField = true;
							}
							break;
					}
				}
			}

			if( !updatedField )
			{
				Log.log( 3, "JSR-75(PIM).uCI - failed to update field "+(i+1) );
			}
		}

		/*------------------------------------------------------------------------------------
		  Handle ADDitions
		 -------------------------------------------------------------------------------------*/
		for( int i = 0; i < operation.length; i++ )
		{
			if( operation[i] != 'A' ){ continue; }
			// Preferred has already been handled
			if( Protocol.protocolKeys[i] == 1048576L )
			{ continue; }

			if( debug ){
				Log.log( 0, "Add-op. Index: "+i+", Attr: "+attributeIds[i]+
									", Jsr75Field: "+fieldIds[i]+
									", DTOvalue: "+dto.getEntryName(Protocol.protocolKeys[i])+
									", datatype: "+dataTypes[i] );
			}

			boolean added = false;

			switch( dataTypes[i] )
			{
				case PIMItem.DATE:
					if( debug ){ Log.log( 0, TAG + " - attempting to add DATE field "+dto.getEntryName(Protocol.protocolKeys[i]) ); }
					contact.addDate(fieldIds[i], attributeIds[i], Long.parseLong(dto.getEntryName(Protocol.protocolKeys[i])) );
					break;

				case PIMItem.STRING:
					// Handle preferred
					int attr = attributeIds[i];
					if( newPreferredNumber != null && newPreferredNumber.equals(dto.getEntryName(Protocol.protocolKeys[i])) )
					{
						/* We're on the preferred phone number field that's being changed... */
						if( debug ) Log.log( 0, TAG + " - found the preferred phone number!" );
						attr |= attributeIds[20];
					}

					if( debug ){ Log.log( 0, TAG + " - attempting to add STRING field "+dto.getEntryName(Protocol.protocolKeys[i]) ); }
					contact.addString(fieldIds[i], attr, dto.getEntryName(Protocol.protocolKeys[i]) );
					break;

				case PIMItem.STRING_ARRAY:
					/* There may not be a field in the Contact to fill. */
					int numValues = contact.countValues(fieldIds[i]);

					/* Make sure Contacts string arrays are accurately filled */
					if( numValues != 0 && dataTypes[i] == PIMItem.STRING_ARRAY )
					{
						fillStringArray(fieldIds[i], currentDto, groupingIds[i]);
					}
					for( int j = 0; j < numValues && !added; j++ )
					{
						int jsr75Attr = contact.getAttributes(fieldIds[i], j);

						/* Does the attribute already exist as part of another string array or does the field value already exist? */
						if( ( jsr75Attr & attributeIds[i] ) == attributeIds[i] && isSubset(getStringArrayBuffer(fieldIds[i]), contact.getStringArray(fieldIds[i], j)) )
						{
							if( debug ){ Log.log( 0, TAG + " - attempting to add STRING_ARRAY subfield "+dto.getEntryName(Protocol.protocolKeys[i]) ); }
							addStringArrayFromDto(contact, fieldIds[i], j, dto, groupingIds[i]);
							added = true;
						}
					}
					/* Jsr75 field does not exist so create it. */
					if( !added )
					{
						fillStringArray(fieldIds[i], dto, groupingIds[i]);
						if( debug ){ Log.log( 0, TAG + " - attempting to add NEW STRING_ARRAY with subfield "+dto.getEntryName(Protocol.protocolKeys[i]) ); }

						contact.addStringArray(fieldIds[i], attributeIds[i], getStringArrayBuffer(fieldIds[i]) );
					}

					/* String array subfields are written as one block, so the other
					   subfields of this group need no further operation. */
					for( int k=0; k<operation.length; k++ ){
						if( groupingIds[k] == groupingIds[i] ){ operation[k] = 'N'; }
					}
					break;
			}
		}
		try
		{
			if (debug) Log.log(0, "JSR-75(PIM).updateContactInfo - attempting Contact.commit() ...");

			// Remove the address value if all of its components are blank.
			if(AppData.isCapEnabled("cap_fillinblankaddressfields"))
			{
				// Stays true until a non-empty field is found.
				boolean allBlank = true;
				String[] addresses = null;
				try
				{
					// getStringArray throws IndexOutOfBoundsException when the contact has no ADDR
					// value; that case counts as no address.
					addresses = contact.getStringArray(Contact.ADDR, 0);
				}
				catch ( IndexOutOfBoundsException e )
				{
					Log.log(0, "There is no address information provided");
				}
				// If there are addresses..
				if( addresses != null ){
					// Check each field's value.
					for( int i=0; i<addresses.length; i++ ){

						if (debug) Log.log(0, "The string value in array #" + i + " is " + addresses[i]);
						// trim() makes the " " placeholders written under the same capability
						// count as blank.
						if( addresses[i] != null && !addresses[i].trim().equalsIgnoreCase("") ){
							allBlank = false;
							break;
						}
					}
					// If all empty remove the address value from the contact
					if ( allBlank ){
						Log.log(0, "All the fields in address are empty!");
						contact.removeValue(Contact.ADDR, 0);
					}
				}
			}

			contact.commit();
		}
		catch( PIMException e ){
			Log.log( 3, "JSR-75(PIM).updateContactInfo - failed to commit contact: " +e+" (err="+e.getReason()+")" );
			throw new CodedException( e.toString(), 1 );
		}

		if( debug ) Log.log( 0, "(-) JSR-75(PIM).updateContactInfo" );
	}

	/**
	 * Returns true when every non-blank element equals superset at the same index. For example,
	 * {null,"Main St"} against {"","Main St","Town"} is true. superset must be at least as long as
	 * elements. A null on either side gives false.
	 */
	private boolean isSubset( String[] elements, String[] superset )
	{
		if( superset == null || elements == null ){ return false; }

		for( int i=0; i<elements.length; i++ )
		{
			if( !isBlank(elements[i]) &&
				(superset[i] == null || !superset[i].equals(elements[i])) )
			{
				if( debug ) Log.log( 0, "JSR-75(PIM).iMS - "+ elements[i] +" : "+superset[i]+" - 1 is NOT a subset of 2" );
				return false;
			}
			else if( debug ) Log.log( 0, "JSR-75(PIM).iMS - "+ elements[i] +" : "+superset[i]+" - 1 is a subset of 2" );
		}
		return true;
	}

	/**
	   Removes a preferred number from the old Contact record.  Called
	   by the update method.
	 */

	private boolean removePreferredString(Contact contact, int jsr75FieldId, int jsr75Attr, String phoneNum)
	{
		boolean removedPreferred = false;
		int max = contact.countValues(jsr75FieldId);

		for( int i = 0; i < max && !removedPreferred; i++ )
		{
			if( (contact.getAttributes(jsr75FieldId, i) & attrMask) == jsr75Attr &&
				contact.getString(jsr75FieldId, i).equals(phoneNum) )
			{
				if( debug ) Log.log( 0, "JSR-75(PIM).uCL - attempting to remove ATTR_PREFERRED from "+phoneNum );
				// Rewrites the value with exactly jsr75Attr, which drops the preferred bit and any
				// other bit beyond the mapped attribute. Only the first value matching both the
				// masked attribute and the number is changed.
				contact.setString(jsr75FieldId, i, jsr75Attr, phoneNum);
				removedPreferred = true;
			}
		}
		return removedPreferred;
	}

	/**
	   Returns the index of the first protocol field, other than the preferred number
	   itself, whose DTO value equals <code>preferredNumber</code>, or -1.
	  */
	private static int findPreferredIndex( ContactDto dto, String preferredNumber )
	{
		int preferredIndex = -1;
		String cdeValue = null;

		// Scans every protocol field, not only TEL, and the lowest matching index wins.
		for( int i=0; i<protocolKeys.length; i++ )
		{
			if(  protocolKeys[i] != 1048576L &&
				(cdeValue = dto.getEntryName(protocolKeys[i])) != null &&
				 (preferredNumber != null && preferredNumber.equals(cdeValue)) )
			{ preferredIndex = i; break; }
		}
		return preferredIndex;
	}

    private void addStringArrayFromDto(Contact contact, int jsr75Id, final int valueIndex, ContactDto dto, int groupNum)
	{
		// getStringArrayBuffer and fillStringArray work on the same nameArray or addressArray
		// object. So buffer already holds the values filled from dto on the next line, even though
		// it is fetched first.
		String[] buffer = getStringArrayBuffer(jsr75Id);
		fillStringArray(jsr75Id, dto, groupNum);

		setStringArrayValues(contact, jsr75Id, valueIndex, buffer);
	}
	private static boolean isBlank(String str) {
		return (str == null || str.equals("")) ? true : false;
	}
	/**
	 * Writes input over value valueIndex of the field and keeps that value's attributes; input and
	 * the existing array are indexed alike. If every subfield ends up null or "", the value is
	 * removed instead of set.
	 */
	private void setStringArrayValues(Contact contact, int jsr75Id, int valueIndex, String[] input)
	{
		if( contact == null || input == null ){ return; }
        // Get the existing string array
		String[] existingStrings  = contact.getStringArray(jsr75Id, valueIndex);

		// Copies each non-null input value; empty strings clear the subfield.
		for( int i=0; i<input.length; i++ )
		{
			if( input[i] == null ){ continue; }
			if( input[i].equals("") ){
				if( AppData.isCapEnabled("cap_cantdeletestringarrays") ){
					if( debug ) Log.log( 0, "JSR-75(PIM).uCL - device has CAP_CANT_DELETE_STR_ARRAYS" );
					existingStrings[i] = " ";
				}
				else{
					existingStrings[i] = null;
				}
			}
			else{
				existingStrings[i] = input[i];
			}
		}

		// Go through the existing string array and if one of the values isn't empty or null
		// then we need to set the string array.
		for( int i=0; i<existingStrings.length; i++ )
		{
			if( existingStrings[i] == null || existingStrings[i].equals("") ){ continue; }

			if( debug )
			{
				Log.log( 0, "JSR-75(PIM).uCL - setting STRING_ARRAY "+fieldName(jsr75Id)+" at index "+valueIndex+" to "+existingStrings );
			}

			contact.setStringArray(jsr75Id, valueIndex,
				contact.getAttributes(jsr75Id, valueIndex), existingStrings);
			return;
		}
		// Remove the value
		if( debug ){
			Log.log( 0, "JSR-75(PIM).uCL - removing STRING_ARRAY "+fieldName(jsr75Id)+" at index "+valueIndex );
		}
		contact.removeValue(jsr75Id, valueIndex);
	}

	/**
	   Gets the buffer for an array-filling Jsr75 field.
	   Returns null if the jsr75 field has no array-filling buffers.
	 */
	private String[] getStringArrayBuffer(int jsr75Id)
	{
		switch( jsr75Id )
		{
			case Contact.NAME    : return nameArray;
			case Contact.ADDR   : return addressArray;
		}
		return null;
	}

	/**
	   This method fills up a jsr75 array buffer from the correct DTO fields.

	   @param dto The DTO holding the values to copy into the buffer.
	 */
	private void fillStringArray(int jsr75Id, ContactDto dto, int groupNum)
	{
		// Clears the buffer, then copies every protocol field of group groupNum into its subfield
		// slot. Because missing values are filled too, writing the buffer through
		// setStringArrayValues sets or clears every subfield of the group. Nothing happens for
		// fields other than NAME and ADDR.
		String[] jsr75Array;
		String newDtoArrValue = null;

		if( (jsr75Array = getStringArrayBuffer(jsr75Id)) != null )
		{
			clearArray( jsr75Array, jsr75Array.length );

			for( int k=0; k<groupingIds.length; k++ )
			{
				/* If it doesn't belong to this array then skip it */
				if( groupingIds[k] != groupNum ){ continue; }

				/* A missing subfield becomes a space when the cap is set, else an empty string. */
				if( (newDtoArrValue = dto.getEntryName(Protocol.protocolKeys[k])) != null )
				{
					setArrayElement( jsr75Array, subfieldIndexes[k], newDtoArrValue );
				}
				else{
					if( AppData.isCapEnabled("cap_fillinblankaddressfields") )
					{
						Log.log( 0, "Filling in blank address subfield "+k );
						setArrayElement( jsr75Array, subfieldIndexes[k], " " );
					}
					else
					{
						setArrayElement( jsr75Array, subfieldIndexes[k], "" );
					}
				}
			}
		}
	}

public final boolean updateContact(ContactDto dto)
		throws InterruptedException,SecurityException,CodedException{

		checkCancelled();
	    // Replaces the contact by delete then add. deleteContact either returns true or throws, so
	    // this branch returns true or passes its exception on. The id of the added contact is
	    // discarded.
	    if( AppData.isCapEnabled("cap_deleteandaddupdate") ){
			if( debug ) Log.log( 0, "(+) JSR-75(PM).update - DELETE-then-ADD update" );

			boolean deleted = false;
			if( deleted = deleteContact(dto) ){
				addContact(dto);
			}
			return deleted;
		}

		boolean updated = false;
		Contact contact = null;
		long recordId = dto.contactId;

		if( debug ) Log.log( 0, "(+) JSR-75(PM).update - Standard update using DTO: "+recordId );

		// Do a fast match or slow match
		if( AppData.isCapEnabled("cap_dofastmatch") ){
			contact = findContact(recordId,true);
		}
		if( contact == null ){ contact = findContact(recordId,false); } /* slow match */
		if( contact == null ){
			Log.log( 3, "  JSR-75(PM)._update - Couldn't find match for contact with id = "+recordId );
			updated = false;
		}
		else{
			try{
				ensureOpen();
				updateContactInfo(contact, dto);

				updated = true;
			}
			catch( InterruptedException ie ){
				Log.log( 0, "JSR-75(PM)._update - Cancelled");
				throw ie;
			}
			catch( Throwable t ){
				t.printStackTrace();
				Log.log( 3, "JSR-75(PM)._update - Could not update contact " + recordId + ": " + t);
				updated = false;
			}
		}
		return updated;
	}


	/**
	 * Besides checking that the list is open, this reallocates nameArray and addressArray on every
	 * call at the device's STRING_ARRAY sizes, discarding their contents. If a size can't be read,
	 * the previous array stays. A field the device lacks leaves its buffer null, and
	 * setArrayElement and addStringArrayField then skip it.
	 */
	private void ensureOpen() throws CodedException {

		if( contactList == null )
		{
			Log.log( 0, "JSR-75(PIM).vCL - Forgot to open contact list before using." );
			throw new CodedException( "Contact List not open" );
		}

		/* Size the reusable NAME and ADDR buffers from the device's STRING_ARRAY sizes. */
		boolean storesName = false;
		storesName = contactList.isSupportedField(Contact.NAME);

		if( !storesName )
		{
			if( debug ) Log.log(3, "JSR-75(PIM).vCL - ContactList -DOES NOT- support "+ fieldName(Contact.NAME) );
			nameArray = null;
		}
		else
		{

			int dataType = contactList.getFieldDataType(Contact.NAME);
			if( debug )
			{
				Log.log( 0, "JSR-75(PIM).vCL -   ContactList.getFieldDataType("+ fieldName(Contact.NAME) +"): "+
							dataTypeName(dataType) );
			}

			try{
				nameArray = new String[contactList.stringArraySize(Contact.NAME)];
			}
			catch( Throwable t ){
				Log.log( 3, "JSR-75(PIM).vCL - Cannot get STRING_ARRAY size of "+ fieldName(Contact.NAME)+": "+ t );
			}
		}

		boolean storesAddress = false;
		storesAddress = contactList.isSupportedField(Contact.ADDR);

		if( !storesAddress )
		{
			if( debug ) Log.log( 0, "JSR-75(PIM).vCL - ContactList -DOES NOT- support "+ fieldName(Contact.ADDR) );
			addressArray = null;
			}
		else
		{

			int dataType = contactList.getFieldDataType(Contact.ADDR);
			if( debug )
			{
				Log.log(0, "JSR-75(PIM).vCL -   ContactList.getFieldDataType("+ fieldName(Contact.ADDR) +"): "+
							dataTypeName(dataType) );
			}

			try{
				addressArray = new String[contactList.stringArraySize(Contact.ADDR)];
			}
			catch( Throwable t ){
				Log.log( 3, "JSR-75(PIM).vCL - Cannot get STRING_ARRAY size of "+ fieldName(Contact.ADDR) +": "+ t );
			}
		}
	}


	private void waitQuietly(long millis){
		synchronized(lock){
			try{
				lock.wait(millis);
			}
            catch(InterruptedException ie){
				//ignore the exception that may occur when user cancels
			}
		}
	}

	/**
	  Throws InterruptedException if an operation has been cancelled.
	 */
	private void checkCancelled() throws InterruptedException {
		if (cancelled){
			throw new InterruptedException("Cancelled");
		}
	}

	/**
	 * One entry per (JSR-75 field, attribute) key. Each group is an int array indexed by subfield
	 * that holds protocol indexes. Groups are used in the order they were added, one per value
	 * read, through groupCursor. groupIds runs parallel to groups.
	 */
	private static class CdeEntry
	{
		int fieldId = -1;
		int attr    = 0;
		int dataType= PIMItem.STRING;
		int groupCursor = 0;
		Vector groups = new Vector();
		Vector groupIds = new Vector();

		CdeEntry(int fieldId, int attr, int dataType)
		{
			this.fieldId   = fieldId;
			this.attr      = attr;
			this.dataType  = dataType;
		}

		/** Adds a full new set of subfield mappings to this CDE. */
		int addGroup( int groupingId, int[] subfieldsGroup )
		{
			groups.addElement( subfieldsGroup );
			groupIds.addElement( new Integer(groupingId) );
			return (groupIds.size()-1);
		}

		int indexOfGroupId(int groupingId)
		{
			for( int i=0; i<groupIds.size(); i++ )
			{
				if( ((Integer)groupIds.elementAt(i)).intValue() == groupingId )
				{ return i; }
			}
			return -1;
		}

		/**
		   Sets an entry in the array at the given
		   subfield index with the protocol index.
		 */
		void setGroupElement(int groupIndex, final int jsr75SubfieldIndex, final int protocolIndex)
		{
			if(groupIndex >= groups.size()){
				Log.log(3, "JSR75.sLPF: Invalid group index: "+ groupIndex);
				return;
			}
			final int[] group = ((int[])groups.elementAt(groupIndex));

			if(jsr75SubfieldIndex < 0 || jsr75SubfieldIndex >= group.length){
				Log.log(3, "JSR75.sLPF: Invalid subfield: "+ jsr75SubfieldIndex);
				return;
			}

			if(debug){ Log.log( 0, "Setting element "+jsr75SubfieldIndex+" in array to protocol index: "+protocolIndex); }

			group[jsr75SubfieldIndex] = protocolIndex;
		}
	}
}
