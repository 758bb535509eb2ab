package unnamed;

/**
 * What SyncProtocol.createAccount asks of its caller: it hands on each choice the gateway offers
 * and the questions that follow it.
 */
public interface AccountCallback {
    String getDeviceId() throws Exception;
    String getDeviceName() throws Exception;
    String getLanguage() throws Exception;
    void beforeSend() throws Exception;
    void beforeReceive() throws Exception;
    void onDataHeader() throws Exception;
    void onChoice(ContactChoice choice) throws Exception;
    void onQuestion(Question question) throws Exception;
    void onChoiceEnd() throws Exception;
    void onSyncEnd() throws Exception;
}
