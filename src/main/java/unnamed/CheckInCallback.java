package unnamed;

/**
 * What SyncProtocol.checkIn asks of its caller; onResponse gets the device sheet.
 */
public interface CheckInCallback {
    String getAccount() throws Exception;
    String getPin() throws Exception;
    String getDeviceId() throws Exception;
    String getDeviceName() throws Exception;
    String getLanguage() throws Exception;
    String getVersion() throws Exception;
    /** The auto-sync schedule time in milliseconds. */
    long getSyncScheduleTime() throws Exception;
    int getFlags() throws Exception;
    void beforeSend() throws Exception;
    void beforeReceive() throws Exception;
    void onResponse(String text) throws Exception;
}
