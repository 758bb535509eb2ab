/*
 * Stand-in for the phone's PIM (JSR-75) address book, used when running on MicroEmulator,
 * which has no PIM package. Only what CellBackup calls is here.
 */
package javax.microedition.pim;

public abstract class PIM
{
	public static final int CONTACT_LIST = 1;
	public static final int EVENT_LIST   = 2;
	public static final int TODO_LIST    = 3;

	public static final int READ_ONLY  = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	private static PIM instance = null;

	protected PIM()
	{}

	public static synchronized PIM getInstance()
	{
		if( instance == null ){ instance = new Phone(); }
		return instance;
	}

	/**
	 * Opens the phone's one contact list. The phone has no event or to-do lists. The contacts are
	 * read from the file named by the system property pim.contacts (see ContactListImpl).
	 */
	public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

	public abstract String[] supportedSerialFormats(int pimListType);

	static final class Phone extends PIM
	{
		public PIMList openPIMList(int pimListType, int mode) throws PIMException
		{
			checkListType(pimListType);
			if( mode != READ_ONLY && mode != WRITE_ONLY && mode != READ_WRITE ){
				throw new IllegalArgumentException("Invalid mode: " + mode);
			}
			if( pimListType != CONTACT_LIST ){
				throw new PIMException("This phone has only a contact list", PIMException.FEATURE_NOT_SUPPORTED);
			}
			return ContactListImpl.open(mode);
		}

		/** No serial format (vCard) is implemented, so none is listed. */
		public String[] supportedSerialFormats(int pimListType)
		{
			checkListType(pimListType);
			return new String[0];
		}

		private static void checkListType(int pimListType)
		{
			if( pimListType != CONTACT_LIST && pimListType != EVENT_LIST && pimListType != TODO_LIST ){
				throw new IllegalArgumentException("Invalid PIM list type: " + pimListType);
			}
		}
	}
}
