package unnamed;

/**
 * Start-up flags: whether the settings were reloaded from the JAD, whether the account setup must
 * run, and whether connections are polled.
 */
public final class UrlUtils {
    private static boolean jadReloaded = false;
    private static boolean setupRequired = false;
    private static boolean pollingConnection = false;

    public static void setJadReloaded(boolean reloaded) {
        jadReloaded = reloaded;
    }

    public static void setSetupRequired(boolean required) {
        setupRequired = required;
    }

    public static boolean isSetupRequired() {
        return setupRequired;
    }

    public static boolean isPollingConnection() {
        return pollingConnection;
    }
}
