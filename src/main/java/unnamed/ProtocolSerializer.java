package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Static reader and writer for the wire format. Numbers go big-endian through
 * DataInput/DataOutput, strings end in a zero byte, and each reader must consume exactly what its
 * matching writer produces.
 */
public class ProtocolSerializer implements Protocol {
	public static boolean debug = false;
	/**
	 * Java zero-fills new arrays, so these are the two zero bytes that writeEndRequest sends.
	 */
	private static final byte[] endRequestBytes = new byte[2];

	/** 
	 * Generates a long bit mask representing the fields that are not blank
	 * for a certain Contact.
	 * 
	 * @return a long representing all the non blank fields of the 
	 *         given contact  */
	private static long getBitMask(ContactDto contact) {
		// A field's bits are set only when its entry is non-blank. writeContact then writes
		// exactly the fields whose bits are set, in fieldFlags order.
		if(debug)Log.log(0, "(+) PS.getBitMask (contact: " + contact + ")" );
		long flags = 0;
		
		for (int i = 0; i < fieldFlags.length; i++) {
			long flagForCurrentField = fieldFlags[i];
			NamedValue entry = contact.getEntry(flagForCurrentField);
			
			if(!ProtocolSerializer.isBlank(entry)){
				flags |= flagForCurrentField;
			}
		}

		// Bit 59 (0x0800000000000000) is added only for a non-empty name. A null or empty name
		// leaves it clear.
		if(contact.name != null && contact.name.length() > 0){
			if(debug)Log.log(0, "Including num values string: adding flag to bitmask");
			flags |= 0x800000000000000L;
		}
		if(debug)Log.log(0, "(-) PS.getBitMask");
		return flags;
	}
	
	/**
	 * Determines if a given NamedValue is blank
	 * 
	 * @return true if the NamedValue is blank, otherwise false
	 */
	private static boolean isBlank(NamedValue nv){
		// Only the text is checked: a null entry, or one with a null or empty text, counts as
		// blank.
		if(nv==null)
			return true;
		if( nv.text==null || nv.text.length() == 0){
			return true;
		}
		return false;
	}

	/**
	 * Reads a choice from the input stream into the given choice.
	 * 
	 * @throws IOException
	 *             - If the underlying input stream throws an IOException, it is
	 *             re-thrown.
	 * @throws ProtocolException
	 *             - If a variable length field cannot be read.
	 */
	public static void readChoice(DataInputStream in, ContactChoice contactChoice) throws IOException, ProtocolException{
		
		if (debug)Log.log(0,"(+) PS.readChoice");
		
		// The size is only logged and never bounds the reads, so every field after it must parse
		// exactly.
		int recordSize = in.readUnsignedShort();
		if (debug)Log.log(0," Record Size: " +  recordSize);
		

		int recordId = in.readUnsignedShort();
		if (debug)Log.log(0," Record Id: " +  recordId);
		contactChoice.choiceId = recordId;
		
		// read the choice name
        String choiceName = readField(in);
        if (debug)Log.log(0," Choice Name: " +  choiceName);
        contactChoice.choiceName = choiceName;

        //read in the choice description
		String choiceDesc = readField(in);
		if (debug)Log.log(0," Choice Description: " +  choiceDesc);
		contactChoice.choiceDesc = choiceDesc;
		
		// The third unsigned short is the number of questions that follow the choice.
		int questionCount = in.readUnsignedShort();
		if (debug) Log.log(0," Num Questions: " +  questionCount);
		contactChoice.questionCount = questionCount;
		
		if (debug)Log.log(0,"(-) PS.readChoice");
		
	}
	
	
	/**
	 * The layout of the Contact record:
	 * <ol>
	 * <li><b>short</b> length - the total length of the Contact record.</li>
	 * <li><b>long</b> flags - the flags giving which fields follow</li>
	 * <li><b>long</b> record id - the long used to identify the contact (for sending back to server)</li>
	 * <li>for each long in the bitmask passed in:
	 *  <ol>
	 *   <li><b>string</b> - contact field value corresponding to field given by long.
	 *  </ol>
	 * </ol>
	 * 
	 * @throws ProtocolException 
	 * @throws IOException 
	 * @throws EOFException 
	 */
	public static void readContact(DataInputStream in, ContactDto c) throws IOException, ProtocolException{
		
		if(debug)Log.log(0, "(+) PS.readContact");
		
		// The length is only logged. The flags alone decide which fields follow.
		int length = in.readUnsignedShort();
		if(debug)Log.log(0,"  Length: " + length);
		long flags = in.readLong();
		if(debug)Log.log(0,"  Flags: " + StringUtil.formatBits(flags));
		c.flags = flags;
		long id = in.readLong();
		if(debug)Log.log(0,"  RecordId: " + id);
		c.contactId =id;
		for (int i = 0; i < fieldFlags.length; i++) {
			long fieldFlag = fieldFlags[i];

			// A field is read only when all of its flag bits are set. Order follows fieldFlags,
			// the same order writeContact uses.
			if ((flags & fieldFlag) == fieldFlag) {
				String field = readField(in);
				if(debug)Log.log(0,"    Read field["+fieldFlag+"]: " + field);
				c.addEntry(fieldFlag, field);
			}
		}

		// A zero here means no device data. A non-zero value counts its own two bytes, so 12 means
		// 10 bytes of data follow, then a closing short.
		int endContactResponse = in.readUnsignedShort();
		if(debug)Log.log(0,"Read ending length: " + endContactResponse);
		if(endContactResponse > 0){
			if(debug)Log.log(0,"Found device info bytes of length: " + (endContactResponse - 2 ));
			byte[] data = new byte[endContactResponse - 2];
			in.readFully(data, 0, data.length);
			c.data = data;
			readEndResponse(in);
		}
		
		if(debug)Log.log(0, "(-) PS.readContact (" + c + ")");
	}
	
	/**
	 * Reads in the DataHeader - there is no surrounding record - the short identifying the 
	 * data is followed by a 4 byte int giving the number of entries, another 4 byte int
	 * telling the max number of entries and a 4 byte int with the device flags.
	 * 
	 * @throws IOException  
	 */
	public static Size readDataHeader(DataInputStream in) throws IOException {
		if(debug)Log.log(0, "(+) PS.readDataHeader");
		// Size is reused for the data type id, the entry count and the device
		// flags. The max-entries int is read and dropped.
		Size header = new Size();
		int dataTypeId = in.readUnsignedShort();
		if(debug)Log.log(0,"  DataType Id: " + dataTypeId);
		header.dataTypeId = dataTypeId;
		int numEntries = in.readInt();
		if(debug)Log.log(0,"  Num Entries: " + numEntries);
		header.entryCount = numEntries;
		int maxEntries = in.readInt();
		if(debug)Log.log(0,"  Max Entries: " + maxEntries);
		int deviceFlags = in.readInt();
		if(debug)Log.log(0,"  Device Flags: " + Integer.toBinaryString(deviceFlags));
		header.deviceFlags = deviceFlags;
		if(debug)Log.log(0, "(-) PS.readDataHeader");
		return header;
	}

	/**
	 * Returns the device name read from in reading the following layout:
	 * 
	 * <ol>
	 * 	<li><b>string</b> - with no length - a zero terminated string
	 * </ol>
	 * 
	 * @throws IOException 
	 * @throws ProtocolException 
	 */
	public static String readDeviceName(DataInputStream in) throws IOException, ProtocolException{
		if(debug)Log.log(0, "(+) PS.readDeviceName");
		String deviceName = readField(in);
		if(debug)Log.log(0,"  Device Name: " + deviceName);
		if(debug)Log.log(0, "(-) PS.readDeviceName");
		return deviceName;
	}

	/**
	 * Gets an unsigned short from the stream - if it's not 0, print that error!
	 * 
	 * @throws IOException  
	 */
	public static void readEndResponse(DataInputStream in) throws IOException{
		// A non-zero value is only logged. Nothing is thrown and reading goes on.
		int endResponse = in.readUnsignedShort();
		if(debug)Log.log(0,"End Response: " + endResponse );
		if(endResponse != 0 ){
			if(debug)Log.log(0, "Invalid End of Response");
		}
	}
	
	/**
	 * Reads in an explanation for this sync.
	 * 
	 * <ol>
	 * <li>string - with no length - a zero terminated string
	 * </ol>
	 * 
	 * @throws IOException 
	 * @throws ProtocolException 
	 */
	public static String readExplanation(DataInputStream in) throws IOException, ProtocolException{
		if(debug)Log.log(0, "(+) PS.readExplanation");
		String explanation = readField(in);

		if(debug)Log.log(0,"  Explanation:  " + StringUtil.escapeWhitespace(explanation));
		if(debug)Log.log(0, "(-) PS.readExplanation");
		return explanation;
	}
	
	/**
	 * Reads in the HeaderInfo - an int giving the header size followed by
	 * an int giving the header type.
	 * 
	 * @throws IOException  
	 */
	public static HeaderInfo readHeaderInfo(DataInputStream in) throws IOException {
		if(debug)Log.log(0, "(+) PS.readHeaderInfo");
		HeaderInfo aHeader = new HeaderInfo();
		// The header length is consumed so the stream stays aligned, but only the type is kept.
		int headerLength = in.readInt();
		if(debug)Log.log(0,"  Header Size: " + headerLength);
		int headerType = in.readInt();
		if(debug)Log.log(0,"  Header Type: " + headerType);
		aHeader.headerType = headerType;
		if(debug) Log.log(0, "(-) PS.readHeaderInfo");
		return aHeader;
	}
	
	/**
	 * Reads a question record into the given question:
	 * 
	 * <ol>
	 * <li><b>short</b> number - the record number of this question
	 * <li><b>string</b> question - a string which is the actual question
	 * <li><b>short</b> numResponses - an unsigned short saying how many responses to read
	 * <li>for each response:
	 *   <ol>
	 *   	<li><b>string</b> - the string for that response
	 *   </ol>
     * </ol>
     * @throws IOException 
     * @throws ProtocolException 
	 */
	public static void readQuestion(DataInputStream in, Question q) throws IOException, ProtocolException{
		if(debug)Log.log(0, "(+) PS.readQuestion");
		int recordNumber = in.readUnsignedShort();
		if(debug)Log.log(0,"  Question Id: " + recordNumber);
		q.id = recordNumber;
		String prompt = readField(in);
		if(debug)Log.log(0,"  Question Prompt: " + prompt);
		q.prompt = prompt;
		// The count is unsigned, so 0 to 65535 responses; zero reads none.
		int numResponses = in.readUnsignedShort();
		if(debug)Log.log(0,"  Num Responses: " + numResponses);
		for (int i = 0; i < numResponses; i++) {
			String response = readField(in);
			if(debug)Log.log(0,"    Response["+i+"]: " + response);
			q.addResponse(response);
		}
		if(debug)Log.log(0, "(-) PS.readQuestion");
		
	}
	
	/**
	 * Returns a string as read according to the layout specified in the data
	 * definition:
	 * 
	 * Variable length fields have no explicit stated length, rather there is a NULL
	 * character at the end of the field. This means it should not contain any
	 * null characters itself.
	 * 
	 * @throws IOException If there is no NULL found before the end of the 
	 *                     data is read. 
	 * @throws ProtocolException 
	 */
	private static String readField(DataInputStream in) throws IOException, ProtocolException{
		if(debug)Log.log(0, "(+) PS.readField");
		
		StringBuffer sb = new StringBuffer("");
		int data;
		// Reads up to the zero byte. Each byte becomes the char with the same code (Latin-1),
		// mirroring the ISO-8859-1 bytes writeField sends.
		while( (data = in.readUnsignedByte()) != 0 ){
			if(data == -1){
				throw new ProtocolException("Unexpected end of data when reading variable length field");
			}else{
				sb.append((char)data);
			}
		}
		if(debug)Log.log(0, "(-) PS.readField return(" + StringUtil.escapeWhitespace(sb.toString()) + ")");
		return sb.toString();
	}
	
	/**
	 * Writes the short control code to DataOutputStream out and flushes it.
	 * 
	 * @throws IOException  
	 */
	public static void writeAck(DataOutputStream out, short control_info) throws IOException{
		if(debug)Log.log(0, "(+) PS.writeAck " + control_info);
		// Flushed at once so the peer gets the short without waiting for more output.
		out.writeShort(control_info);
		if(debug)Log.log(0, "(-) PS.writeAck");
		out.flush();
	}

	/**
	 * Writes a contact to out. The layout specified by the data definition:
	 * <p>
	 * <ol>
	 * <li><b>short</b> length - the total length of the Contact record.</li>
	 * <li><b>long</b> flags - the flags giving which fields follow</li>
	 * <li><b>long</b> record id - the long used to identify the contact (for sending back to server)</li>
	 * <li>for each long in the bitmask passed in:
	 *  <ol>
	 *   <li><b>string</b> - contact field value corresponding to field given by long.
	 *  </ol>
	 * </ol>
	 * @throws IOException 
	 */
	public static void writeContact(DataOutputStream out, ContactDto c) throws IOException{
		if(debug)Log.log(0,"(+) PS.writeContact");

		// We write this to the temporay byte buffer
		ByteArrayOutputStream tmpbuffer = new ByteArrayOutputStream();
		// The body is buffered first because its byte count must be written ahead of it.
		DataOutputStream tmpout = new DataOutputStream(tmpbuffer);

		long bitmask = ProtocolSerializer.getBitMask(c);
		if(debug)Log.log(0,"  Bitmask: " + StringUtil.formatBits(bitmask));
		// Buffer order is bitmask, record id, flagged fields, then name.
		tmpout.writeLong(bitmask);

		long recordId = c.contactId;
		if(debug)Log.log(0,"  Record Id: " + recordId);
		tmpout.writeLong(recordId);
		
		if(debug)Log.log(0,"  Writing standard fields: ");
		for (int i = 0; i < fieldFlags.length; i++) {
			// Same test and order as readContact, so both sides agree on which strings follow.
			if( (bitmask & fieldFlags[i]) == fieldFlags[i]){
				String payload = c.getEntryName(fieldFlags[i]);
				writeField(tmpout, payload, i);
				if(debug)Log.log(0,"Wrote value [ " + payload + "] to protocol flag: " + fieldFlags[i] + "(" + i + ")");
			}
		}
		
		// Contacts that have names are custom contacts
		writeField(tmpout, c.name, -1);
		
		// -- now write out the temp buffer through the given DataOutput stream

		// Must account for the two bytes of the length short
		int recordSize = tmpbuffer.size() + 2;
		// The name is always written, so even a null name adds one zero byte. With no fields and a
		// null name that is 8 + 8 + 1 = 17 buffered bytes, sent as 19. writeShort keeps only the
		// low 16 bits.
		if(debug)Log.log(0,"  Record Length: " + recordSize);
				
		// Write out this length
		out.writeShort(recordSize);
		if(debug)Log.log(0,"  Writing buffer to actual stream");
		byte[] b;
		b= tmpbuffer.toByteArray();
		for(int i  =0; i< b.length; i++){
			out.write(b[i]);
		}
		
		b= c.data;
		if(b!=null && b.length>0){
			if(debug)Log.log(0,"  Writing device-specific data");
			// The device-data length counts its own short, so 10 data bytes are announced as 12.
			int dataLength = 0x00;
			// the length includes the 2 bytes of the length short
			dataLength = (short) (b.length + 2);	
			out.writeShort(dataLength );
			if(debug)Log.log(0,"  Writing extra data of length: " + dataLength);
			for(int i  =0; i< b.length; i++){
				out.write(b[i]);
			}
			
		}else{
			if(debug)Log.log(0,"No extra device-specific data for this contact");
		}
		
		// This closing zero short is always written. With no device data, readContact takes it as
		// "no data"; after data, readEndResponse reads it.
		out.writeShort(0x00);
		out.flush();
		if(debug)Log.log(0, "(-) PS.writeContact return(void)");
	}
	
	/**
	 * Writes the ack code followed by all the record ids:
	 * 
	 * <ol>
	 *  <li><b>short</b> ack code, then <b>long</b> record Id - sent in sequence until the ContactAck ends
	 * </ol>
	 * @throws IOException 
	 */
	public static void writeContactAck(DataOutputStream out, ContactAck contactAck) throws IOException{
		if(debug)Log.log(0, "(+) PS.writeContactAck");
		int ackCode  = contactAck.code;

		if(debug)Log.log(0,"  Ack Code: " + ackCode);
		
		// The code is flushed before the ids. Ids follow as 8-byte longs with no count in front of
		// them.
		out.writeShort(ackCode);
		out.flush();
		
		// Now write out the contact IDs
		
		final Enumeration recordIds = contactAck.getRecordIds();
		int count = 0;
		while(recordIds.hasMoreElements()){
			// Elements are Long because ContactAck.addRecordId stores them that way.
			Long recordId = (Long)recordIds.nextElement();
			if(debug)Log.log(0,"    Record Id["+ (count++)+"]: " + recordId.longValue() );
			out.writeLong(recordId);
		}
		out.flush();
		if(debug)Log.log(0, "(-) PS.writeContactAck");
	}

	/**
	 * Writes the data header:
	 * 
	 * <ol>
	 *  <li><b>short</b> - data type id
	 *  <li><b>int</b> - number of entries
	 *  <li><b>int</b> - maximum number of entries
	 *  <li><b>int</b> - device flags
	 * </ol>
	 * @throws IOException  
	 */
	public static void writeDataHeader(DataOutputStream aDOutputStream, Size aDHeader) throws IOException   {
		if(debug)Log.log(0, "(+) PS.writeDataHeader");
		if(debug)Log.log(0,"  DataType Id: " + aDHeader.dataTypeId);
		// This matches readDataHeader's layout, but max entries is always Size.getZero() and the
		// width is cut to 16 bits.
		aDOutputStream.writeShort(aDHeader.dataTypeId);
		if(debug)Log.log(0,"  Num Entries: " + aDHeader.entryCount);
		aDOutputStream.writeInt(aDHeader.entryCount);
		if(debug)Log.log(0,"  Max Entries: " + Size.getZero());
		aDOutputStream.writeInt(Size.getZero());	
		if(debug)Log.log(0,"  Device Flags: " + Integer.toBinaryString(aDHeader.deviceFlags));
		aDOutputStream.writeInt(aDHeader.deviceFlags);
		aDOutputStream.flush();
		if(debug)Log.log(0, "(-) PS.writeDataHeader");
	}
	
	/**
	 * Sends the download component/slot data back
	 * 
	 * <ol>
	 *  <li><b>short</b> - priority - 
	 *  <li><b>int</b> - int value 
	 * </ol>
	 * @throws IOException  
	 */
	public static void writeDownloadHeader(DataOutputStream aDOutputStream, Slot aDHeader) throws IOException   {
		if(debug)Log.log(0, "(+) PS.writeDownloadHeader");
		if(debug)Log.log(0,"  DataType Id: " + aDHeader.priority);
		// A short priority followed by an int value. The log labels are those of the data header.
		aDOutputStream.writeShort(aDHeader.priority);
		if(debug)Log.log(0,"  Num Entries: " + aDHeader.value);
		aDOutputStream.writeInt(aDHeader.value);
		
		aDOutputStream.flush();
		if(debug)Log.log(0, "(-) PS.writeDownloadHeader");
	}

	/**
	 * Writes the two NULL bytes flagging the end of the request
	 * 
	 *@throws IOException  
	 */
	public static void writeEndRequest(OutputStream os) throws IOException {
		if(debug)Log.log(0,"(+) PS.writeEndRequest");
		// Exactly two zero bytes mark the end of the request.
		os.write(endRequestBytes, 0, 2);
		if(debug)Log.log(0,"(-) PS.writeEndRequest");
		os.flush();
	}

	/**
	 * Writes the heart beat: the message length plus 10, as a short.
	 * @throws IOException 
	 */
	public static void writeHeartbeat(DataOutputStream out, short messageLength) throws IOException{
		// The sum is taken in int. For example, 30 is sent as 40, while 32767 gives 32777, which
		// only its low 16 bits carry.
		int result = messageLength + 10;
		if(debug)Log.log(0,"(+) PS.writeHeartbeat " + result);
		out.writeShort(result);
		out.flush();
		if(debug)Log.log(0, "(-) PS.writeHeartbeat");
	}
	
	/**
	 * Writes out an int's worth for the request flags
	 * @throws IOException 
	 */
	public static void writeRequestFlags(DataOutputStream os, int flags) throws IOException{
		if (debug)Log.log(0, "(+) PS.writeRequestFlags ("+Integer.toBinaryString(flags)+")" );
		// Four bytes, big-endian.
		os.writeInt(flags);
		os.flush();
	}
	
	/**
	 * Writes out a request header which will have the following structure:
	 * 
	 * <ol>
	 * <li><b>int</b> - the header size
	 * <li><b>int</b> - the request type
	 * <li><b>string</b> x 3 - username, password, and phone number
	 * <li><b>string</b> - device name and language
	 * <li><b>string</b> - optional language, new password, and version with sync schedule
	 * </ol>
	 * 
	 * @throws IOException  
	 */
	public static void writeRequestHeader(DataOutputStream out, RequestHeader r) throws IOException{
		if(debug)Log.log(0,"(+) PS.writeRequestHeader");
		
		// write everything to a temp buffer -- this is because we need
		// to calculate the length of the record
		ByteArrayOutputStream tmpBuffer = new ByteArrayOutputStream();
		// Buffered so the total length can be written ahead of the body.
		DataOutputStream tout = new DataOutputStream(tmpBuffer);
		
		// code for request type: int
		if(debug)Log.log(0,"  Request Type: " + r.requestType);
		tout.writeInt(r.requestType);

		// str: username
		if(debug)Log.log(0,"  Username: " + r.account);
		// Username, password, phone number and device info are always written. A null one still
		// sends its zero terminator.
		writeField(tout, r.account, 0);
		
		// str: password 
		if(debug)Log.log(0,"  Password: ****");
		writeField(tout, r.pin, 1);
		
		// str: phone number
		if(debug)Log.log(0,"  Phone Number: " + r.deviceId);
		writeField(tout, r.deviceId, 2);

		// str: device name:lang
		String deviceInfoAndLang = r.deviceInfo;
		if(debug)Log.log(0,"  DeviceName:lang: " + deviceInfoAndLang);
		writeField(tout, deviceInfoAndLang, 3);

		// str: language
		if(r.language != null){
			if(debug)Log.log(0,"  Language: " + r.language);
			writeField(tout, r.language, 4);
		}
				
		// str: new password
		if(r.newPassword != null){
			if(debug)Log.log(0,"  New Password: ****");
			writeField(tout, r.newPassword, 5);
		}

		String appVersion = null;
		if(debug)Log.log(0,"  App Version: " + r.version);
		if(r.version!=null){
			// The value is sent as "version:syncTime:nextSyncTime" joined by colons.
			appVersion = r.version;
			appVersion = appVersion + ":" + TimeUtils.formatSyncTime();
			appVersion = appVersion + ":"+TimeUtils.getNextSyncTime(r.syncScheduleTime);
			if(debug)Log.log(0, "Writing version and sync schedule: " + appVersion);
			writeField(tout, appVersion, 6);
		}
		
		// The size includes the 4 bytes of the header size int itself
		int headerLength = tmpBuffer.size() + 4;
		// With all four required strings null, the body is 4 + 4 = 8 bytes, so 12 is written.
		if(debug)Log.log(0,"  Header Size: " + headerLength);
		out.writeInt(headerLength);
		
		// -- write the temp buffer to the output stream
		out.write(tmpBuffer.toByteArray());
		out.flush();
		
		if(debug)Log.log(0,"(-) PS.writeRequestHeader");
	}
	
	/**
	 * Writes out field data according to the spec defined above:
	 * 
	 * Variable length fields have no explicit stated length, rather there is a NULL
	 * character at the end of the field. This means it should not contain any
	 * null characters itself, and implies the field cannot contain a NULL character
	 * 
	 * @param dos DataOutputStream to write to
	 * @param fieldvalue - The string to write
	 * @param fieldId - The id of the field, used for logging
	 * 
	 * @throws IOException 
	 */
	private static void writeField(DataOutputStream dos, String fieldvalue, int fieldId) throws IOException{

		if(fieldvalue!=null)fieldvalue = fieldvalue.trim();
		
		// password fields are not logged in clear
		if(debug)Log.log(0,"(+) PS.writeField ( " + "Field ID: " + fieldId  + " fieldValue: " + ((fieldId == 1 || fieldId == 5) ? "****" : fieldvalue) + ")");
		
		// NO BLANK STRINGS
		if(fieldvalue!=null){
			// Null and empty both send just the terminator. Characters outside ISO-8859-1 are
			// replaced by getBytes, and a zero char would end the field early on the reader's
			// side.
			if(fieldvalue.length()>0){
				dos.write(fieldvalue.getBytes("ISO-8859-1")); // ISO-LATIN-1
			}
		}
		
		// always terminate
		dos.write(0x00);
		if(debug)Log.log(0,"(-) PS.writeField");
	}
}
