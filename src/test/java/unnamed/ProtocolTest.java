/*
 * Exercises SyncProtocol's four requests by feeding each an answer built in memory and reading
 * back the bytes it wrote, with Recorder as every callback so the order of calls can be checked.
 * An answer begins with a fixed int and a type int; a negative type makes the request throw an
 * exception chosen by that code, and the tests pin down which code maps to which.
 * ProtocolSerializer's records are written and read back, including a change record read from a
 * stream that hands over one byte per read. The helpers for key/value parsing, splitting, XOR,
 * sync scheduling and time zones are checked with worked inputs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * SyncProtocol's four requests against answers built here (the cases the gateway stand-in does
 * not produce among them), the records of ProtocolSerializer, and the helpers they rest on.
 */
public class ProtocolTest {
    /** Every callback of the four requests; calls are recorded in order. */
    static class Recorder implements ContactSyncCallback, CheckInCallback, AccountSetupCallback, AccountCallback {
        /**
         * calls logs callback events in order; contacts is the upload queue nextContact takes from
         * the front; failuresLeft is how many apply calls throw before they succeed.
         */
        final List<String> calls = new ArrayList<String>();
        final List<ContactDto> contacts = new ArrayList<ContactDto>();
        int failuresLeft = 0;

        public String getAccount() { return "15551234567"; }
        public String getPin() { return "1234"; }
        public String getDeviceId() { return "0000115551234567"; }
        public String getDeviceName() { return "Phone"; }
        public String getLanguage() { return "en"; }
        public String getVersion() { return "1.0"; }
        public long getSyncScheduleTime() { return 0; }
        public int getFlags() { return 0x800; }
        /**
         * Flags and base flags have the same value, so extra bits the protocol adds show up
         * plainly in the sent flags.
         */
        public int getBaseFlags() { return 0x800; }
        public boolean isFullSync() { return true; }
        public boolean isPartialSync() { return false; }
        public int getContactCount() { return contacts.size(); }
        /**
         * remove(0) throws on an empty queue, so tests queue exactly as many entries as
         * getContactCount reports.
         */
        public ContactDto nextContact() { return contacts.remove(0); }
        public void beforeSend() { }
        public void beforeSendContacts() { }
        public void beforeContact() { }
        public void afterContact() { calls.add("sent"); }
        public void onUploaded() { }
        public void beforeReceive() { }
        public void onUpdateCount(int count) { calls.add("count " + count); }
        public void onReceiveStart(int count) { }
        public void addContact(ContactDto c) throws CodedException { apply("add", c); }
        public void deleteContact(ContactDto c) throws CodedException { apply("delete", c); }
        public void updateContact(ContactDto c) throws CodedException { apply("update", c); }
        public void onContactProcessed() { }
        public void onReceiveEnd() { calls.add("end"); }
        public void onResponse(String text) { calls.add("response " + text); }
        public void onDataHeader() { }
        public void onChoice(ContactChoice c) { calls.add("choice " + c.choiceName + "=" + c.choiceDesc); }
        public void onQuestion(Question q) { calls.add("question " + q.prompt + " " + q.responses); }
        public void onChoiceEnd() { }
        public void onSyncEnd() { calls.add("done"); }

        private void apply(String what, ContactDto c) throws CodedException {
            // The post-decrement means failuresLeft = 1 makes the first call throw and leaves 0,
            // so the retry succeeds.
            if (failuresLeft-- > 0) {
                throw new CodedException("busy", 1);
            }
            // Logs the id and given name; a change without a name logs null, as in "delete 7
            // null".
            calls.add(what + " " + c.contactId + " " + c.getEntryName(Protocol.protocolKeys[0]));
        }
    }

    /** An answer: header of the type, then strings (ISO-8859-1, zero ended) and raw numbers. */
    private static DataOutputStream answer(ByteArrayOutputStream bytes, int type) throws IOException {
        // The first int is always 8 here; the second is the answer type, 0 for success and
        // negative for the error cases below.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(8);
        out.writeInt(type);
        return out;
    }

    private static void string(DataOutputStream out, String s) throws IOException {
        // ISO-8859-1 gives one byte per character, and a zero byte ends the string, so a string
        // cannot contain a zero character.
        out.write(s.getBytes("ISO-8859-1"));
        out.write(0);
    }

    private static DataInputStream in(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static String readString(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Stops at the zero terminator and also at end of stream, where read returns -1; each byte
        // maps straight to one char as in ISO-8859-1.
        for (int c = in.read(); c > 0; c = in.read()) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * An answer with only the type and one string: the shape of every error answer and of a plain
     * success with response text.
     */
    private static ByteArrayOutputStream errorAnswer(int type, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        string(answer(bytes, type), text);
        return bytes;
    }

    @Test
    public void setupSendsItsHeaderAndMapsTheGatewaysCodes() throws Exception {
        Recorder r = new Recorder();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // A type 0 answer delivers its text through onResponse.
        SyncProtocol.setupAccount(in(errorAnswer(0, "4821")), request, r);
        assertEquals(Arrays.asList("response 4821"), r.calls);
        DataInputStream sent = in(request);
        // The request's first int counts the bytes that follow it.
        assertEquals(request.size() - 4, sent.readInt());
        assertEquals(15, sent.readInt());
        // Device name and language go out joined by a colon.
        assertEquals(Arrays.asList("15551234567", "1234", "0000115551234567", "Phone:en", "en"), Arrays.asList(
                readString(sent), readString(sent), readString(sent), readString(sent), readString(sent)));
        // The callback's flags with two more bits added by the setup request.
        assertEquals(0x800 | 1 | 0x1000, sent.readInt());

        try {
            // -11 maps to AccountException with code and server text, -2 to AuthException, and -3
            // to the generic ErrorException.
            SyncProtocol.setupAccount(in(errorAnswer(-11, "exists")), new ByteArrayOutputStream(), r);
            fail();
        } catch (AccountException e) {
            assertEquals(-11, e.code);
            assertEquals("exists", e.serverText);
        }
        try {
            SyncProtocol.setupAccount(in(errorAnswer(-2, "pin")), new ByteArrayOutputStream(), r);
            fail();
        } catch (AuthException e) {
            assertEquals("pin", e.responseBody);
        }
        try {
            SyncProtocol.setupAccount(in(errorAnswer(-3, "down")), new ByteArrayOutputStream(), r);
            fail();
        } catch (ErrorException e) {
            assertEquals("down", e.detail);
        }
    }

    @Test
    public void checkInSendsVersionAndScheduleAndMapsTheGatewaysCodes() throws Exception {
        Recorder r = new Recorder();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        SyncProtocol.checkIn(in(errorAnswer(0, "cap_x\ntrue")), request, r);
        assertEquals(Arrays.asList("response cap_x\ntrue"), r.calls);
        DataInputStream sent = in(request);
        sent.readInt();
        assertEquals(18, sent.readInt());
        for (int i = 0; i < 5; i++) {
            readString(sent);
        }
        // Version, the formatted schedule time and a trailing 0 are joined by colons; the flags
        // gain bit 0.
        assertEquals("1.0:" + TimeUtils.formatSyncTime() + ":0", readString(sent));
        assertEquals(0x801, sent.readInt());

        // Both -8 and -12 are account errors for a check-in.
        for (int code : new int[] {-8, -12}) {
            try {
                SyncProtocol.checkIn(in(errorAnswer(code, "no")), new ByteArrayOutputStream(), r);
                fail();
            } catch (AccountException e) {
                assertEquals(code, e.code);
            }
        }
        try {
            SyncProtocol.checkIn(in(errorAnswer(-2, "pin")), new ByteArrayOutputStream(), r);
            fail();
        } catch (AuthException e) {
            assertEquals("pin", e.responseBody);
        }
        try {
            SyncProtocol.checkIn(in(errorAnswer(-4, "odd")), new ByteArrayOutputStream(), r);
            fail();
        } catch (ErrorException e) {
            assertEquals("odd", e.detail);
        }
    }

    /**
     * One change record: a length short counting the body plus the closing zero short, then flags
     * (bit 0 set when a given name follows), the id and the optional name. For id 7 without a name
     * the body is 16 bytes, so the length is 18.
     */
    private static void change(DataOutputStream out, long flags, long id, String given) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.writeLong(flags | (given == null ? 0 : 1));
        b.writeLong(id);
        if (given != null) {
            string(b, given);
        }
        out.writeShort(body.size() + 2);
        out.write(body.toByteArray());
        out.writeShort(0);
    }

    /**
     * A type 3 answer with a header announcing three records and the given device flags, then an
     * add (bit 62), a delete (bit 61) and an update (neither bit); the final zero short ends the
     * records.
     */
    private static ByteArrayOutputStream changes(int deviceFlags) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = answer(bytes, 3);
        string(out, "Phone");
        out.writeShort(1);
        out.writeInt(3);
        out.writeInt(0);
        out.writeInt(deviceFlags);
        change(out, 1L << 62, 0, "Ravi");
        change(out, 1L << 61, 7, null);
        change(out, 0, 8, "Dan");
        out.writeShort(0);
        return bytes;
    }

    @Test
    public void aContactSyncUploadsContactsAndAppliesAddsDeletesAndUpdatesRetryingOnce() throws Exception {
        Recorder r = new Recorder();
        ContactDto anna = new ContactDto();
        anna.addEntry(Protocol.protocolKeys[0], "Anna");
        anna.contactId = 5;
        anna.name = "1:0:0";
        r.contacts.add(anna);
        r.failuresLeft = 1;
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        SyncProtocol.syncContacts(in(changes(0)), request, r);
        // The upload comes before the count; the first add throws once and is retried, so it is
        // logged only once.
        assertEquals(Arrays.asList("sent", "count 3", "add 0 Ravi", "delete 7 null", "update 8 Dan", "end"), r.calls);

        DataInputStream sent = in(request);
        // Skips to the last int of the first message, which holds its flags.
        sent.skip(sent.readInt() - 4);
        assertEquals(1 | 0x20000000 | 0x4000000 | 0x800, sent.readInt());
        assertEquals(1, sent.readShort());
        assertEquals(1, sent.readInt());
        sent.skip(8);
        sent.readShort();
        // Bit 0 because a given name follows, plus bit 59, which uploaded records carry.
        assertEquals(1L | 1L << 59, sent.readLong());
        assertEquals(5, sent.readLong());
        assertEquals("Anna", readString(sent));
        assertEquals("1:0:0", readString(sent));
        // The record's closing zero short, then the zero short ending the list.
        assertEquals(0, sent.readShort());
        assertEquals(0, sent.readShort());
        assertEquals(11, sent.readShort()); // the first heartbeat goes out at once
    }

    @Test
    public void aFullPhonebookIsReportedAfterTheChangesAreApplied() throws Exception {
        Recorder r = new Recorder();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        try {
            // The full-phonebook device flag still lets all three changes through: count, add,
            // delete, update and end make five calls before CodedException 0 is thrown.
            SyncProtocol.syncContacts(in(changes(0x2000)), request, r);
            fail();
        } catch (CodedException e) {
            assertEquals(0, e.errorCode);
        }
        assertEquals(5, r.calls.size());
        byte[] sent = request.toByteArray();
        assertEquals(13, sent[sent.length - 1]); // a last heartbeat with the total
    }

    @Test
    public void aNullContactOrAnErrorHeaderEndsTheSync() throws Exception {
        Recorder r = new Recorder();
        // getContactCount reports one but nextContact yields null, which aborts with error code 2.
        r.contacts.add(null);
        try {
            SyncProtocol.syncContacts(in(errorAnswer(0, "")), new ByteArrayOutputStream(), r);
            fail();
        } catch (CodedException e) {
            assertEquals(2, e.errorCode);
        }
        try {
            // A fresh Recorder each time so no queued contact interferes; -5 and -2 map as for the
            // other requests.
            SyncProtocol.syncContacts(in(errorAnswer(-5, "busy")), new ByteArrayOutputStream(), new Recorder());
            fail();
        } catch (ErrorException e) {
            assertEquals("busy", e.detail);
        }
        try {
            SyncProtocol.syncContacts(in(errorAnswer(-2, "pin")), new ByteArrayOutputStream(), new Recorder());
            fail();
        } catch (AuthException e) {
            assertEquals("pin", e.responseBody);
        }
    }

    @Test
    public void theLanguageListReadsChoicesWithTheirQuestions() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Two choices follow the header; the first carries one question with two responses and the
        // second none, so each question is reported right after its choice and onSyncEnd closes
        // the list.
        DataOutputStream out = answer(bytes, 0);
        string(out, "Phone");
        out.writeShort(2);
        out.writeInt(2);
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(0);
        out.writeShort(1);
        string(out, "en");
        string(out, "English");
        out.writeShort(1);
        out.writeShort(9);
        string(out, "Dialect?");
        out.writeShort(2);
        string(out, "UK");
        string(out, "US");
        out.writeShort(0);
        out.writeShort(2);
        string(out, "es");
        string(out, "Espa\u00f1ol");
        out.writeShort(0);
        out.writeShort(0);
        Recorder r = new Recorder();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        SyncProtocol.createAccount(in(bytes), request, r);
        assertEquals(Arrays.asList("choice en=English", "question Dialect? [UK, US]", "choice es=Espa\u00f1ol", "done"), r.calls);
        DataInputStream sent = in(request);
        sent.readInt();
        assertEquals(11, sent.readInt());
        // The request names the list it asks for.
        assertEquals("cblanguage", readString(sent));

        try {
            SyncProtocol.createAccount(in(errorAnswer(-1, "no")), new ByteArrayOutputStream(), r);
            fail();
        } catch (ErrorException e) {
            assertEquals("no", e.detail);
        }
    }

    @Test
    public void recordsAreWrittenAsTheirReadersExpect() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Size size = new Size();
        size.dataTypeId = 1;
        // 70000 does not fit in a short, so the header must carry the entry count in a wider
        // field.
        size.entryCount = 70000;
        size.deviceFlags = 0x2000;
        ProtocolSerializer.writeDataHeader(out, size);
        ContactAck ack = new ContactAck();
        ack.addRecordId(4);
        ack.addRecordId(9);
        ProtocolSerializer.writeContactAck(out, ack);
        ContactDto c = new ContactDto();
        c.data = new byte[] {1, 2, 3};
        c.contactId = 3;
        ProtocolSerializer.writeContact(out, c);

        DataInputStream in = in(bytes);
        Size read = ProtocolSerializer.readDataHeader(in);
        assertEquals(1, read.dataTypeId);
        assertEquals(70000, read.entryCount);
        assertEquals(0x2000, read.deviceFlags);
        // The ack follows as a short and then each id as a long.
        assertEquals(0, in.readShort());
        assertEquals(4, in.readLong());
        assertEquals(9, in.readLong());
        // A record with no entries: length short, flags and id longs and one zero byte, 2 + 8 + 8
        // + 1 = 19. The data block then has length 5, its own 2-byte length plus the 3 data bytes.
        assertEquals(2 + 8 + 8 + 1, in.readShort());
        assertEquals(0, in.readLong());
        assertEquals(3, in.readLong());
        assertEquals(0, in.read());
        assertEquals(5, in.readShort());
        byte[] data = new byte[3];
        in.readFully(data);
        assertArrayEquals(new byte[] {1, 2, 3}, data);
        assertEquals(0, in.readShort());

        // a change record with device data, as the phone reads it
        bytes.reset();
        out.writeShort(0);
        // Flag bit 14 keys the e-mail string that follows; the data block length 4 covers its
        // 2-byte length and 2 bytes.
        out.writeLong(1L << 14);
        out.writeLong(12);
        string(out, "a@b");
        out.writeShort(4);
        out.write(new byte[] {7, 8});
        out.writeShort(0);
        ContactDto back = new ContactDto();
        // a network stream may hand over fewer bytes than asked for
        ProtocolSerializer.readContact(new DataInputStream(new java.io.FilterInputStream(in(bytes)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        }), back);
        assertEquals(12, back.contactId);
        assertEquals("a@b", back.getEntryName(1L << 14));
        assertArrayEquals(new byte[] {7, 8}, back.data);
    }

    @Test
    public void keyValuePairsAreSplitWithEscapes() throws Exception {
        final List<String> pairs = new ArrayList<String>();
        // A backslash escapes a comma or equals sign and a doubled backslash gives one; the first
        // unescaped "=" splits key from value and later ones stay in the value. A key without "="
        // gets an empty value, and the line break is dropped, so "X\==\\y" yields key "X=" and
        // value "\y".
        KeyValueParser.parse(new ByteArrayInputStream("SUBID=a\\,b,MSISDN=1=2,flag,\r\nX\\==\\\\y".getBytes("UTF-8")),
                "UTF-8", new PairCallback() {
                    public void onPair(String key, String value) {
                        pairs.add(key + "|" + value);
                    }

                    public void beforeRequest() { }

                    public void afterConnect() { }
                });
        assertEquals(Arrays.asList("SUBID|a,b", "MSISDN|1=2", "flag|", "X=|\\y"), pairs);
    }

    @Test
    public void stringsSplitOnEveryDelimiterUnlessEscaped() {
        // Empty pieces are kept, including the trailing one.
        assertEquals(Arrays.asList("a", "b", "", "c", ""), StringUtil.split("a,b,,c,", ","));
        // '!' before the delimiter or itself makes that character literal, and before any other
        // character both are kept: "c!!d!x" becomes "c!d!x".
        assertEquals(Arrays.asList("a:b", "c!d!x"), StringUtil.splitWithEscape("a!:b:c!!d!x", ":", '!'));
        // A delimiter equal to the escape character gives null.
        assertNull(StringUtil.splitWithEscape("a!b", "!", '!'));
    }

    @Test
    public void xorTwiceRestoresTheText() {
        // XOR with the same key twice restores the text; null text gives null and a null key
        // leaves text unchanged.
        String hidden = XorUtils.xor("4821", "%examplekey");
        assertTrue(!"4821".equals(hidden));
        assertEquals("4821", XorUtils.xor(hidden, "%examplekey"));
        assertNull(XorUtils.xor(null, "k"));
        assertEquals("text", XorUtils.xor("text", null));
    }

    @Test
    public void theNextSyncTimeStepsByTheScheduleUntilItIsAhead() {
        long now = System.currentTimeMillis();
        // A start ten days and 12345 ms in the past, so stepping must make several whole-period
        // jumps.
        long past = now - 10 * 86400000L - 12345;
        AppData.setAutoSyncEnabled(false);
        // With auto sync off the next time is 0.
        assertEquals(0, TimeUtils.getNextSyncTime(past));
        AppData.setAutoSyncEnabled(true);
        AppData.setAutoSyncSchedule(1);
        // Schedule 1 steps by whole days and schedule 2 by whole weeks until the time is ahead of
        // now, so the result lies within one period after now.
        long daily = TimeUtils.getNextSyncTime(past);
        assertTrue(daily > now && daily <= now + 86400000L && (daily - past) % 86400000L == 0);
        AppData.setAutoSyncSchedule(2);
        long weekly = TimeUtils.getNextSyncTime(past);
        assertTrue(weekly > now && weekly <= now + 604800000L && (weekly - past) % 604800000L == 0);
        AppData.setAutoSyncSchedule(3);
        // Schedule 3 returns the given time unchanged.
        assertEquals(past, TimeUtils.getNextSyncTime(past));
        long nextDay = TimeUtils.getNextDayStart(8 * 3600000L, null);
        // The next 8:00 lies within a day of now, and reading its time of day back gives exactly
        // eight hours.
        assertTrue(nextDay > now && nextDay <= now + 86400000L);
        assertEquals(8 * 3600000L, TimeUtils.getTimeOfDayMillis(nextDay, null));
    }

    @Test
    public void fixedTimeZonesAddAnHourFromAprilToOctober() {
        java.util.TimeZone est = CoreUtils.timeZoneFor("EST");
        // EST keeps a raw offset of minus five hours, yet July is inside daylight time.
        assertEquals(-5 * 3600000, est.getRawOffset());
        java.util.Calendar july = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        july.set(2026, java.util.Calendar.JULY, 1, 12, 0, 0);
        assertTrue(est.inDaylightTime(july.getTime()));
        java.util.Calendar local = java.util.Calendar.getInstance(est);
        local.setTime(july.getTime());
        // 12:00 GMT is 8:00 in July at minus four hours and 7:00 in January at minus five.
        assertEquals(8, local.get(java.util.Calendar.HOUR_OF_DAY));
        july.set(java.util.Calendar.MONTH, java.util.Calendar.JANUARY);
        local.setTime(july.getTime());
        assertEquals(7, local.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(0, CoreUtils.timeZoneFor("GMT").getOffset(1, 2026, 6, 1, 4, 0));
        // An unknown zone id gives null rather than a fallback zone.
        assertNull(CoreUtils.timeZoneFor("XYZ"));
        // Surrounding spaces are ignored; "2" and null give false.
        assertTrue(CoreUtils.parseBoolean(" Yes "));
        assertTrue(!CoreUtils.parseBoolean("2") && !CoreUtils.parseBoolean(null));
    }
}
