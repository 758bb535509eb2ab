/*
 * Stand-in for the phone's PIM (JSR-75) address book, used when running on MicroEmulator,
 * which has no PIM package. Only what CellBackup calls is here.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList
{
	Contact createContact();

	void removeContact(Contact contact) throws PIMException;
}
