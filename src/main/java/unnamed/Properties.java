/*
 * Loads strings into a static table that get reads. load parses the whole resource into a fresh
 * Hashtable and swaps it in only after reading ends, so a load that throws leaves the earlier
 * strings in place.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The i18n strings: key=value lines of a UTF-8 file in the JAR; lines starting with # are
 * comments.
 */
public final class Properties {
    private static Hashtable strings = new Hashtable();

    public static void load(String path) throws IOException {
        InputStream in = Properties.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("Missing resource " + path);
        }
        Hashtable loaded = new Hashtable();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();
        int c;
        try {
            do {
                c = reader.read();
                // End of stream also closes the last line, so a file without a final newline keeps
                // its last entry.
                if (c == '\n' || c == -1) {
                    String text = line.toString().trim();
                    int eq = text.indexOf('=');
                    // Only the first '=' splits, so "a = b=c" gives key "a" and value "b=c"; eq >
                    // 0 drops lines with no '=' or an empty key.
                    if (eq > 0 && !text.startsWith("#")) {
                        loaded.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
        } finally {
            reader.close();
        }
        strings = loaded;
    }

    /** The key itself when the string is missing. */
    public static String get(String key) {
        String value = (String) strings.get(key);
        return value == null ? key : value;
    }
}
