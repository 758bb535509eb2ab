/*
 * Tests Jsr75Phonebook over an in-memory PIM contact list: reading a contact into a ContactDto
 * keyed by protocol keys, adding from a DTO, applying an update and deleting. Each test begins by
 * committing one contact straight into the list, then opens the phonebook and builds its mappings.
 * Afterwards the phonebook deletes everything, so every test starts with only its own contact.
 * DTOs for updates and deletes come from nextContact so their ids match the stored contact.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jsr75Phonebook's rules over the PIM stand-in (in memory): the read path with its mappings, the
 * add path, the classification of an update, and the delete paths.
 */
public class PhonebookTest {
    private Jsr75Phonebook phonebook;
    private ContactList list;

    /**
     * The protocol key at a mapping index; the read test shows, for example, 0 as the given name,
     * 2 as the family name and 17 as the home number.
     */
    private static long key(int index) {
        return Protocol.protocolKeys[index];
    }

    @Before
    public void open() throws Exception {
        // The contact is committed before the phonebook opens so the phonebook reads it.
        list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        Contact anna = list.createContact();
        // JSR 75 NAME array order: family, given, other, prefix, suffix.
        anna.addStringArray(Contact.NAME, 0, new String[] {"Lindqvist", "Anna", null, "Dr.", null});
        anna.addString(Contact.TEL, Contact.ATTR_MOBILE | Contact.ATTR_PREFERRED, "070 1");
        anna.addString(Contact.TEL, Contact.ATTR_HOME, "018 2");
        anna.addString(Contact.EMAIL, 0, "anna@example.com");
        // JSR 75 ADDR array order: PO box, extra, street, locality, region, postal code, country.
        anna.addStringArray(Contact.ADDR, Contact.ATTR_HOME, new String[] {"PO 9", null, "Storgatan 12", "Uppsala", null, "753 20", "Sweden"});
        anna.addDate(Contact.BIRTHDAY, 0, 449366400000L);
        anna.addString(Contact.NOTE, 0, "note");
        anna.commit();
        phonebook = new Jsr75Phonebook();
        phonebook.openPhonebook();
        phonebook.initMappings();
    }

    @After
    public void close() throws Exception {
        // Removes every contact, checked by the zero count, so the next test starts clean.
        phonebook.deletePhonebook();
        assertEquals(0, phonebook.getContactCount());
        phonebook.closePhonebook();
    }

    /**
     * Returns the single contact in the list and fails if there are more, so tests check the store
     * itself rather than the phonebook's view of it.
     */
    private Contact only() throws Exception {
        Enumeration e = list.items();
        Contact c = (Contact) e.nextElement();
        assertFalse(e.hasMoreElements());
        return c;
    }

    @Test
    public void aContactIsReadWithEveryMappedFieldAndItsPreferredNumber() throws Exception {
        assertEquals(1, phonebook.getContactCount());
        ContactDto dto = phonebook.nextContact();
        assertEquals("Anna", dto.getEntryName(key(0)));
        assertEquals("Lindqvist", dto.getEntryName(key(2)));
        assertEquals("070 1", dto.getEntryName(key(21)));
        // The one mobile number flagged preferred fills both key 21 and key 20, so "preferred" is
        // an entry of its own.
        assertEquals("070 1", dto.getEntryName(key(20)));
        assertEquals("018 2", dto.getEntryName(key(17)));
        assertEquals("anna@example.com", dto.getEntryName(key(14)));
        assertEquals("Storgatan 12", dto.getEntryName(key(7)));
        assertEquals("Uppsala", dto.getEntryName(key(8)));
        assertEquals("Sweden", dto.getEntryName(key(10)));
        assertEquals("753 20", dto.getEntryName(key(11)));
        // The birthday is carried as its millisecond value in decimal.
        assertEquals("449366400000", dto.getEntryName(key(25)));
        assertEquals("note", dto.getEntryName(key(27)));
        assertEquals("2:1:1", dto.name);
        // The DTO's id is the PIM UID parsed as a long.
        assertEquals(Long.parseLong(only().getString(Contact.UID, 0)), dto.contactId);
        // Null marks the end of the contacts.
        assertNull(phonebook.nextContact());
    }

    @Test
    public void anAddedContactGetsItsArraysGroupedAndThePreferredNumberMarked() throws Exception {
        ContactDto dto = new ContactDto();
        dto.addEntry(key(0), "Ravi");
        dto.addEntry(key(2), "Shankar");
        // Address keys 34 and 35 land in a work address, as the ATTR_WORK assertion shows.
        dto.addEntry(key(34), "1 Main Road");
        dto.addEntry(key(35), "Pune");
        dto.addEntry(key(21), "98 1");
        dto.addEntry(key(17), "20 2");
        // The same number under key 17 and key 20 is stored once, as a home number flagged
        // preferred; the count of two confirms it is not duplicated.
        dto.addEntry(key(20), "20 2");
        long id = phonebook.addContact(dto);
        assertTrue(id > 0);
        Contact ravi = phonebook.findContact(id, false);
        assertEquals("Shankar", ravi.getStringArray(Contact.NAME, 0)[Contact.NAME_FAMILY]);
        assertEquals("Ravi", ravi.getStringArray(Contact.NAME, 0)[Contact.NAME_GIVEN]);
        assertEquals(Contact.ATTR_WORK, ravi.getAttributes(Contact.ADDR, 0));
        assertEquals("Pune", ravi.getStringArray(Contact.ADDR, 0)[Contact.ADDR_LOCALITY]);
        for (int i = 0; i < ravi.countValues(Contact.TEL); i++) {
            boolean home = ravi.getString(Contact.TEL, i).equals("20 2");
            assertEquals(home ? Contact.ATTR_HOME | Contact.ATTR_PREFERRED : Contact.ATTR_MOBILE,
                    ravi.getAttributes(Contact.TEL, i));
        }
        assertEquals(2, ravi.countValues(Contact.TEL));

        // a value the field has no room for is left out and the contact is still added
        phonebook.fieldIds[3] = Contact.ORG;
        // The same dto is reused, so this second add creates another contact with the earlier
        // entries plus these two; close deletes both.
        dto.addEntry(key(3), "Nordvik");
        dto.addEntry(key(5), "Acme");
        assertEquals("Nordvik", phonebook.findContact(phonebook.addContact(dto), false).getString(Contact.ORG, 0));
    }

    @Test
    public void anUpdateAddsChangesAndDeletesFieldsAndMovesThePreferredNumber() throws Exception {
        ContactDto dto = phonebook.nextContact();
        dto.addEntry(key(14), "anna@new.example");   // changed
        dto.addEntry(key(17), null);                // deleted
        dto.addEntry(key(16), "08 3");              // added
        dto.addEntry(key(20), "08 3");              // the preferred number moves to it
        dto.addEntry(key(8), "Stockholm");          // one subfield of the address
        // Per the assertions below, a null value deletes the field, a key without a stored value
        // adds one, a new value replaces the old, and true means the contact was found.
        assertTrue(phonebook.updateContact(dto));
        Contact anna = only();
        assertEquals("anna@new.example", anna.getString(Contact.EMAIL, 0));
        assertEquals("Stockholm", anna.getStringArray(Contact.ADDR, 0)[Contact.ADDR_LOCALITY]);
        // Only the locality changed; the other address parts are kept, so the update merges into
        // the stored array.
        assertEquals("Storgatan 12", anna.getStringArray(Contact.ADDR, 0)[Contact.ADDR_STREET]);
        assertEquals(2, anna.countValues(Contact.TEL));
        // The preferred flag moved from the mobile to the new number under key 16, which is stored
        // as work; the deleted home number leaves two numbers.
        for (int i = 0; i < 2; i++) {
            boolean work = anna.getString(Contact.TEL, i).equals("08 3");
            assertEquals(work ? Contact.ATTR_WORK | Contact.ATTR_PREFERRED : Contact.ATTR_MOBILE,
                    anna.getAttributes(Contact.TEL, i));
        }
    }

    @Test
    public void aDeleteRemovesTheContactAndAnUnknownIdIsAnError() throws Exception {
        ContactDto dto = phonebook.nextContact();
        assertTrue(phonebook.deleteContact(dto));
        assertEquals(0, phonebook.getContactCount());
        try {
            // A second delete of the same id throws CodedException with error code 4.
            phonebook.deleteContact(dto);
            fail();
        } catch (CodedException e) {
            assertEquals(4, e.errorCode);
        }
        // Updating a contact that no longer exists returns false rather than throwing.
        assertFalse(phonebook.updateContact(dto));
    }
}
