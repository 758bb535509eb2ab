package unnamed;

/**
 * The fields of a request header. deviceInfo is "deviceName:language"; language, version and syncScheduleTime are sent
 * only when set: the language, the app version and the sync schedule time.
 */
public final class RequestHeader {
    public int requestType;
    public String account;
    public String pin;
    public String deviceId;
    public String deviceInfo;
    public String language;
    public String newPassword;
    public String version;
    public long syncScheduleTime;
}
