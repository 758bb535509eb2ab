/*
 * Builds and parses the binary messages of a client-server sync over a pair of streams, leaving
 * the encoding to ProtocolSerializer. Each operation fills a RequestHeader from its callback,
 * writes the header, the flags and any body, flushes, then reads a HeaderInfo and turns a negative
 * headerType into an exception. Callbacks are notified at fixed points so the caller can track
 * progress. During downloads, heartbeats carrying the count of entries handled are written on the
 * output stream at most once every two seconds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SyncProtocol {

	/**
	 * Exceptions from writing are swallowed, so the caller never learns whether the
	 * acknowledgement was sent.
	 */
	public static void writeAck(OutputStream out, short ack) {
		try {
			ProtocolSerializer.writeAck(new DataOutputStream(out), ack);

		} catch (Exception e) {
			// failures while acknowledging are ignored
		}
	}

	/**
	 * Sends a type-18 request and always sets flag bit 1, whatever the callback returns. The
	 * explanation text is read before the error check, so it reaches onResponse on success and is
	 * carried by each exception.
	 */
	public static void checkIn(InputStream in, OutputStream out,
			CheckInCallback callback) throws Exception, IOException,
			AuthException, AccountException, ProtocolException, ErrorException {

		DataInputStream dis = new DataInputStream(in);
		DataOutputStream dos = new DataOutputStream(out);

		RequestHeader rh = new RequestHeader();
		rh.requestType = 18;

		rh.account = callback.getAccount();
		rh.pin = callback.getPin();
		rh.deviceId = callback.getDeviceId();
		// Sent as "deviceName:language", for example Phone and en give "Phone:en".
		rh.deviceInfo = new StringBuffer().append(callback.getDeviceName()).append(
				':').append(callback.getLanguage()).toString();

		rh.language = callback.getLanguage();
		rh.version = callback.getVersion();

		rh.syncScheduleTime = callback.getSyncScheduleTime();

		int flags = callback.getFlags();

		flags |= 1;

		callback.beforeSend();

		ProtocolSerializer.writeRequestHeader(dos, rh);

		ProtocolSerializer.writeRequestFlags(dos, flags);

		dos.flush();

		callback.beforeReceive();

		// The explanation is read unconditionally here, right after the header.
		HeaderInfo headerInfo = ProtocolSerializer.readHeaderInfo(dis);

		String serverText = ProtocolSerializer.readExplanation(dis);
		int headerType = headerInfo.headerType;

		Log.log(0, new StringBuffer().append(
				">>>> Check-in request received error code (headerType): ").append(headerType).toString());

		// -8, -6, -7, -9, -10 and -12 give AccountException with the code. -2 gives AuthException
		// with reason 1. Any other negative value gives ErrorException. Zero and above count as
		// success.
		if (headerType < 0) {

			StringBuffer sb;

			switch (headerType) {
			case -8:
				sb = (new StringBuffer()).append("Account ");
				sb.append(callback.getAccount());
				sb.append(" checkin failed (Error ");
				sb.append(headerType);
				sb.append(")");
				throw new AccountException(sb.toString(),
						serverText, headerType);
			case -12:
			case -10:
			case -9:
			case -7:
			case -6:
				sb = (new StringBuffer()).append("Account ");
				sb.append(callback.getAccount());
				sb.append(" checkin failed (Error ");
				sb.append(headerType);
				sb.append(")");
				throw new AccountException(sb.toString(),
						serverText, headerType);

			case -2:
				sb = (new StringBuffer()).append("Account ");
				sb.append(callback.getAccount());
				sb
						.append(" attempted login with incorrect PIN");
				throw new AuthException(sb.toString(), 1,
						serverText);
			default:
				sb = (new StringBuffer()).append("Account ");
				sb.append(callback.getAccount());
				sb.append(" checkin failed (Error ");
				sb.append(headerType);
				sb.append(")");

				throw new ErrorException(sb.toString(),
						serverText);
			}
		}

		callback.onResponse(serverText);
	}

	/**
	 * Sends a type-11 request with fixed account and pin values and flags 2 | 0x80000 = 0x80002,
	 * plus a Slot of priority 7 and value 0 as the download header. It then downloads choices,
	 * each followed by its questions. Unlike checkIn, the explanation is read only on an error
	 * reply.
	 */
	public static void createAccount(InputStream in, OutputStream out,
			AccountCallback callback) throws Exception, IOException,
			ProtocolException, ErrorException {

		DataInputStream dis = new DataInputStream(in);
		DataOutputStream dos = new DataOutputStream(out);

		RequestHeader rh = new RequestHeader();

		rh.requestType = 11;
		rh.account = "cblanguage";
		rh.pin = "PIN_PLACEHOLDER";
		rh.deviceId = callback.getDeviceId();

		rh.deviceInfo = new StringBuffer().append(callback.getDeviceName()).append(
				':').append(callback.getLanguage()).toString();

		int flags = 0;

		flags |= 2;

		flags |= 0x80000;

		Slot slot = new Slot();

		slot.priority = 7;

		slot.value = 0;

		callback.beforeSend();

		ProtocolSerializer.writeRequestHeader(dos, rh);

		ProtocolSerializer.writeRequestFlags(dos, flags);

		ProtocolSerializer.writeDownloadHeader(dos, slot);

		ProtocolSerializer.writeEndRequest(dos);

		dos.flush();

		callback.beforeReceive();

		HeaderInfo headerInfo = ProtocolSerializer.readHeaderInfo(dis);

		int headerType = headerInfo.headerType;

		if (headerType < 0) {
			String text = ProtocolSerializer.readExplanation(dis);
			throw new ErrorException(
					"Server returned an error response", text);

		}

		// The device name is read only to advance the stream; its value is discarded.
		ProtocolSerializer.readDeviceName(dis);

		Size sz = ProtocolSerializer.readDataHeader(dis);

		// entryCount is the choice count. Each choice is followed by choice.questionCount questions.
		int choiceCount = sz.entryCount;

		callback.onDataHeader();

		// One ContactChoice and one Question are reused for every entry and cleared after their
		// callbacks, so callbacks must copy any data they keep.
		ContactChoice choice = new ContactChoice();

		Question question = new Question();

		// With a start of 0, the first finished choice always sends a heartbeat.
		long lastHeartbeatMillis = 0;

		for (int i = 0; i < choiceCount; ++i) {

			ProtocolSerializer.readChoice(dis, choice);

			callback.onChoice(choice);

			int questionCount = choice.questionCount;

			for (int j = 0; j < questionCount; ++j) {
				ProtocolSerializer.readQuestion(dis, question);
				callback.onQuestion(question);
				question.reset();
			}

			long now = System.currentTimeMillis();

			// The heartbeat carries the number of choices handled so far, for example 5 after the
			// fifth; counts above 32767 wrap when cast to short.
			if (lastHeartbeatMillis + 2000L < now) {
				ProtocolSerializer.writeHeartbeat(dos, (short) (i + 1));
				lastHeartbeatMillis = now;
			}
			callback.onChoiceEnd();
			choice.clear();
		}

		callback.onSyncEnd();

		ProtocolSerializer.readEndResponse(dis);

	}

	/**
	 * Uploads the phone's contacts, then applies any changes the server sends back. The type-16
	 * request always sets flags 1 and 0x20000000, adding 0x4000000 for a full sync and 0x2000 for
	 * a partial one. A reply with headerType 3 carries updates; any other non-negative type
	 * returns with nothing more read.
	 */
	public static void syncContacts(InputStream in, OutputStream out,
			ContactSyncCallback callback) throws Exception, IOException,
			AuthException, ProtocolException, ErrorException {

		DataInputStream dis = new DataInputStream(in);
		DataOutputStream dos = new DataOutputStream(out);

		RequestHeader rh = new RequestHeader();
		rh.requestType = 16;
		rh.account = callback.getAccount();
		rh.pin = callback.getPin();
		rh.deviceId = callback.getDeviceId();

		rh.deviceInfo = new StringBuffer().append(callback.getDeviceName()).append(
				':').append(callback.getLanguage()).toString();

		int flags = callback.getBaseFlags();

		flags |= 1;

		flags |= 0x20000000;

		if (callback.isFullSync()) {
			flags |= 0x4000000;
		}

		if (callback.isPartialSync()) {
			flags |= 0x2000;
		}

		// This count is written in the data header before any contact, so nextContact must supply
		// exactly this many.
		int updateCount = callback.getContactCount();

		Size sz = new Size();
		// One block whose entryCount is the number of contacts uploaded.
		sz.dataTypeId = 1;
		sz.entryCount = updateCount;

		Log.log(0, new StringBuffer().append(
				"Sending ").append(updateCount).append(" contacts").toString());
		callback.beforeSendContacts();

		ProtocolSerializer.writeRequestHeader(dos, rh);

		ProtocolSerializer.writeRequestFlags(dos, flags);

		ProtocolSerializer.writeDataHeader(dos, sz);

		callback.beforeContact();

		for (int i = 0; i < updateCount; ++i) {
			ContactDto contact;

			// A null contact throws CodedException with code 2 after the header, the flags and the
			// earlier contacts are already written; the end marker is never sent.
			if ((contact = callback.nextContact()) == null) {

				Log.log(3,
						new StringBuffer().append("Contact ")
								.append(i).append(" is null")
								.toString());
				throw new CodedException(
						"Received null contact from phonebook", 2);
			}

			ProtocolSerializer.writeContact(dos, contact);
			callback.afterContact();

		}

		ProtocolSerializer.writeEndRequest(dos);

		dos.flush();

		callback.onUploaded();

		callback.beforeReceive();

		HeaderInfo headerInfo = ProtocolSerializer.readHeaderInfo(dis);

		int headerType = headerInfo.headerType;
		String text;

		// On error the explanation is read first; -2 gives AuthException with reason 1, and any
		// other negative value gives ErrorException.
		if (headerType < 0) {
			text = ProtocolSerializer.readExplanation(dis);
			switch (headerType) {
			case -2:
				StringBuffer sb = new StringBuffer();
				sb.append("Account ");
				sb.append(callback.getAccount());
				sb
						.append(" attempted to login with incorrect pin.");

				throw new AuthException(sb.toString(), 1, text);
			default:
				sb = new StringBuffer();
				sb.append("Account ");
				sb.append(callback.getAccount());
				sb.append(" contact sync failed");
				throw new ErrorException(sb.toString(), text);
			}

		}

		if (headerType == 3) {

			ProtocolSerializer.readDeviceName(dis);

			sz = ProtocolSerializer.readDataHeader(dis);

			updateCount = sz.entryCount;

			callback.onUpdateCount(updateCount);
			callback.onReceiveStart(updateCount);

			// One ContactDto is reused for every update and cleared after each, so callbacks must
			// not keep a reference to it.
			ContactDto contact = new ContactDto();

			long lastHeartbeatMillis = 0;

			Log.log(0, new StringBuffer()
					.append("Receiving ").append(updateCount).append(
					" updates").toString());
			for (int i = 0; i < updateCount; ++i) {

				System.currentTimeMillis();

				ProtocolSerializer.readContact(dis, contact);

				System.currentTimeMillis();

				long contactFlags;

				// Bit 62 means add and is tested first, so it wins over bit 61, which means
				// delete; a contact with neither bit is updated.
				if (((contactFlags = contact.flags) & 0x4000000000000000L) == 0x4000000000000000L) {

					// Each add, delete or update is retried exactly once after logging; a second
					// failure propagates and ends the sync.
					try {
						callback.addContact(contact);
					} catch (Throwable thr) {

						Log.log(3,
								new StringBuffer().append(
										"Unable to add contact: ")
										.append(thr).toString());
						Log.log(3,
								"Trying once more; if unsuccessful, error out");
						callback.addContact(contact);
					}

				} else if ((contactFlags & 0x2000000000000000L) == 0x2000000000000000L) {
					try {
						callback.deleteContact(contact);
					} catch (Throwable thr) {

						Log.log(3,
								new StringBuffer().append(
										"Unable to delete contact: ").append(
										thr).toString());
						Log.log(3,
								"Trying once more; if unsuccessful, error out");
						callback.deleteContact(contact);
					}
				} else {
					try {
						callback.updateContact(contact);
					} catch (Throwable thr) {

						Log.log(3,
								new StringBuffer().append(
										"Unable to update contact: ").append(
										thr).toString());
						Log.log(3,
								"Trying once more; if unsuccessful, error out");
						callback.updateContact(contact);
					}
				}

				long now = System.currentTimeMillis();

				if (lastHeartbeatMillis + 2000L < now) {
					ProtocolSerializer.writeHeartbeat(dos,
							(short) (i + 1));
					lastHeartbeatMillis = now;
				}

				callback.onContactProcessed();
				contact.clear();
			}
			callback.onReceiveEnd();

			ProtocolSerializer.readEndResponse(dis);

			// This is checked after the end response is read and all updates are applied: if
			// deviceFlags has bit 0x2000, a final heartbeat with the full count is sent and
			// CodedException code 0 is thrown.
			if ((sz.deviceFlags & 0x2000) == 0x2000) {

				ProtocolSerializer.writeHeartbeat(dos,
						(short) updateCount);
				throw new CodedException(
						"Gateway has sent us the maximum number of contacts this phonebook can hold",
						0);
			}

			return;
		}
	}

	/**
	 * Unlike writeAck, write failures propagate to the caller.
	 */
	public static void writeRecord(OutputStream out, ContactAck record)
			throws IOException {
		ProtocolSerializer.writeContactAck(new DataOutputStream(out), record);
	}

	/**
	 * Sends a type-15 request with flags 1 and 0x1000 added to the base flags. The explanation
	 * text is read before the check; -11 gives AccountException, -2 gives AuthException with
	 * reason 1, any other negative value gives ErrorException, and on success the text goes to
	 * onResponse.
	 */
	public static void setupAccount(InputStream in, OutputStream out,
			AccountSetupCallback callback) throws Exception, IOException,
			AuthException, AccountException, ProtocolException, ErrorException {

		DataInputStream dis = new DataInputStream(in);
		DataOutputStream dos = new DataOutputStream(out);

		RequestHeader rh = new RequestHeader();
		rh.requestType = 15;
		rh.account = callback.getAccount();
		rh.pin = callback.getPin();
		rh.deviceId = callback.getDeviceId();

		rh.deviceInfo = new StringBuffer().append(callback.getDeviceName()).append(
				':').append(callback.getLanguage()).toString();

		rh.language = callback.getLanguage();

		int flags = callback.getBaseFlags();

		flags |= 1;
		flags |= 0x1000;

		callback.beforeSend();

		ProtocolSerializer.writeRequestHeader(dos, rh);

		ProtocolSerializer.writeRequestFlags(dos, flags);

		dos.flush();

		callback.beforeReceive();

		HeaderInfo headerInfo = ProtocolSerializer.readHeaderInfo(dis);

		String returnedPassword = ProtocolSerializer.readExplanation(dis);
		int headerType = headerInfo.headerType;

		if (headerType < 0) {
			switch (headerType) {
			case -11:
				StringBuffer sb = (new StringBuffer()).append("Account ");
				sb.append(callback.getAccount());
				sb.append(" is not eligible for creation.");
				throw new AccountException(sb.toString(),
						returnedPassword, headerType);
			case -2:
				sb = (new StringBuffer()).append("Account ");
				sb.append(callback.getAccount());
				sb
						.append(" attempted to login with incorrect pin.");
				throw new AuthException(sb.toString(), 1,
						returnedPassword);
			default:
				sb = (new StringBuffer()).append("Account ");
				sb.append(callback.getAccount());
				sb.append(" setup failed");
				throw new ErrorException(sb.toString(),
						returnedPassword);
			}
		}

		callback.onResponse(returnedPassword);

	}
}
