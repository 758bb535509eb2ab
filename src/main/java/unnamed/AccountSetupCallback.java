package unnamed;

/**
 * What SyncProtocol.setupAccount asks of its caller; onResponse gets the new PIN.
 */
public interface AccountSetupCallback {
    String getAccount() throws Exception;
    String getPin() throws Exception;
    String getDeviceId() throws Exception;
    String getDeviceName() throws Exception;
    String getLanguage() throws Exception;
    int getBaseFlags() throws Exception;
    void beforeSend() throws Exception;
    void beforeReceive() throws Exception;
    void onResponse(String text) throws Exception;
}
