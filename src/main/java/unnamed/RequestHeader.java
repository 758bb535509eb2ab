package unnamed;

/**
 * The fields of a request header. host is "deviceName:language"; port, version and mode are sent
 * only when set: the language, the app version and the sync schedule time.
 */
public final class RequestHeader {
    public int requestType;
    public String account;
    public String pin;
    public String deviceId;
    public String host;
    public String port;
    public String newPassword;
    public String version;
    public long mode;
}
