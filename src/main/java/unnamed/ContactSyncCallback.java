/*
 * Holds no state; each step of the exchange is a method that may throw any Exception, and the
 * names group into phases: credentials and device identity, the sync-type flags and contact count,
 * an upload loop handing out one ContactDto per nextContact call between beforeContact and
 * afterContact, then a receive phase that adds, deletes or updates contacts.
 */
package unnamed;

/**
 * What SyncProtocol.syncContacts asks of its caller, in the order it asks.
 */
public interface ContactSyncCallback {
    String getAccount() throws Exception;
    String getPin() throws Exception;
    String getDeviceId() throws Exception;
    /** The device name. */
    String getDeviceName() throws Exception;
    /** The language. */
    String getLanguage() throws Exception;
    int getBaseFlags() throws Exception;
    boolean isFullSync() throws Exception;
    boolean isPartialSync() throws Exception;
    int getContactCount() throws Exception;
    void beforeSendContacts() throws Exception;
    void beforeContact() throws Exception;
    ContactDto nextContact() throws Exception;
    void afterContact() throws Exception;
    void onUploaded() throws Exception;
    void beforeReceive() throws Exception;
    void onUpdateCount(int count) throws Exception;
    void onReceiveStart(int count) throws Exception;
    void addContact(ContactDto contact) throws Exception;
    void deleteContact(ContactDto contact) throws Exception;
    void updateContact(ContactDto contact) throws Exception;
    void onContactProcessed() throws Exception;
    void onReceiveEnd() throws Exception;
}
