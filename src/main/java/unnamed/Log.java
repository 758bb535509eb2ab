/*
 * All switches are static fields shared by every thread: a global on/off, one flag per level, and
 * the sink. logFrom builds each line, prints it, then forwards it to the sink if one is set. Every
 * level flag starts false, so nothing is written until a setter turns a level on, even though
 * enabled starts true.
 */
package unnamed;

/**
 * Static logger. Levels: 0 debug, 1 info, 2 audit banners, 3 error, 4 timing. Lines go to
 * System.out and, when configured for network logging, to a NetLogSink.
 */
public final class Log {
    private static final String[] levelNames = {"DEBUG", "INFO", "AUDIT", "ERROR", "TIME"};
    private static boolean[] levels = new boolean[levelNames.length];
    private static boolean enabled = true;
    private static boolean showSource = false;
    private static boolean indentSource = false;
    private static NetLogSink sink = null;

    public static void setDebugLevel(boolean on) {
        setLevel(0, on);
    }

    public static void setInfoLevel(boolean on) {
        setLevel(1, on);
    }

    public static void setAuditLevel(boolean on) {
        setLevel(2, on);
    }

    public static void setErrorLevel(boolean on) {
        setLevel(3, on);
    }

    public static void setTimeLevel(boolean on) {
        setLevel(4, on);
    }

    public static void setShowSource(boolean on) {
        showSource = on;
    }

    public static void setIndentSource(boolean on) {
        indentSource = on;
    }

    /**
     * Log type 2 sends every line to the sink as well; any other type logs to System.out only.
     */
    public static void configure(boolean on, int logType, NetLogSink netSink) {
        enabled = on;
        // The sink is only kept for type 2, so calling again with another type drops a sink set
        // earlier.
        sink = (logType == 2) ? netSink : null;
    }

    public static String[] getLevelNames() {
        return levelNames;
    }

    public static void setLevel(int level, boolean on) {
        // An index outside 0 to 4 is ignored rather than thrown on.
        if (level >= 0 && level < levels.length) {
            levels[level] = on;
        }
    }

    public static boolean isLevelEnabled(int level) {
        return level >= 0 && level < levels.length && levels[level];
    }

    public static void log(int level, String message) {
        logFrom(level, message, null);
    }

    public static void logFrom(int level, String message, Class source) {
        // This check also keeps levelNames[level] below in range, since isLevelEnabled rejects bad
        // indexes.
        if (!enabled || !isLevelEnabled(level)) {
            return;
        }
        StringBuffer line = new StringBuffer("[").append(levelNames[level]).append("] ");
        if (showSource && source != null) {
            // With showSource and indentSource on, an info line from class a.B reads "[INFO]
            // a.B: message".
            line.append(indentSource ? "    " : "").append(source.getName()).append(": ");
        }
        line.append(message);
        String text = line.toString();
        System.out.println(text);
        // The field is read once into a local, so a configure on another thread between the null
        // check and the call cannot leave a null here.
        NetLogSink target = sink;
        if (target != null) {
            target.log(text);
        }
    }
}
