/*
 * Splits a character stream into comma-separated key=value pairs with a four-state machine:
 * reading a key, an escaped key character, reading a value, and an escaped value character. A
 * backslash makes the next character literal, CR and LF are dropped, and each comma hands the pair
 * to the callback and clears both buffers. For example, "a=1,b\,c=2" yields ("a","1") and then
 * ("b,c","2").
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// A fairly generic KeyValuePair parser, it works a bit like an XML SAX parser
// in that it runs a callback (PairCallback) while parsing through a stream.
public final class KeyValueParser {
    public static boolean verbose = false;

    public static void parse(InputStream inputStream, String encoding, PairCallback callback) throws Exception, IOException {
        int parserState = 1;
        int charCode;

        InputStreamReader reader = null;
        StringBuffer key = new StringBuffer();
        StringBuffer val = new StringBuffer();

        if (encoding != null) {
            reader = new InputStreamReader(inputStream, encoding);
        } else {
            reader = new InputStreamReader(inputStream);
        }

        // The loop stops at end of stream (-1) and also at a character with code 0.
        while ((charCode = reader.read()) > 0) {
            char current = (char)charCode;
            if (verbose) { Log.log(0, new StringBuffer("Reading char: ").append(current).toString()); }

            switch (parserState) {
            // Reading a key
            case 1:
                switch (current) {
                case ',':
                    // A comma in a key reports the pair with an empty value, e.g. "flag," gives
                    // ("flag","").
                    callback.onPair(key.toString(), val.toString());            

                    key.setLength(0);
                    val.setLength(0);

                    parserState = 1; // back to reading key
                    break;
                // Only the first '=' switches to value mode, since the value state appends later
                // '=' characters literally.
                case '=':
                    parserState = 3; // now reading a value
                    break;
                case '\\':
                    parserState = 2; // escape next character
                    break;
                case '\r': // skip linebreaks
                case '\n':
                    break;
                default:    
                    key.append(current);
                    break;
                }
                break;

            // escaped key character
            case 2:
                // The escaped character is appended even if it is a comma, '=', backslash or line
                // break.
                parserState = 1;
                key.append(current);
                break;

            // Reading a value
            case 3:
                switch (current) {
                case ',':
                    callback.onPair(key.toString(), val.toString());

                    key.setLength(0);
                    val.setLength(0);

                    parserState = 1;    
                    break;
                case '\\':
                    parserState = 4;
                    break;
                case '\r': // skip linebreaks
                case '\n':
                    break;
                // Everything except comma, backslash, CR and LF is kept as is, including spaces.
                default:    
                    val.append(current);
                    break;
                }
                break;

            // escaped value character
            case 4:
                val.append(current);
                parserState = 3;
                break;
            }
        }

        // The last pair is reported even without a trailing comma, but only if its key is
        // non-empty, so trailing "=x" is dropped.
        if (key.length() > 0) {
        	callback.onPair(key.toString(), val.toString());
        } 
    }

}
