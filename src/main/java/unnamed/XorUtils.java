/*
 * XORs each character of the text with the key, repeating the key cyclically, so applying the same
 * key twice gives back the text. A null text returns null, and a null key returns the text as it
 * is.
 */
package unnamed;

public final class XorUtils
{
    public static String xor(final String text, final String key) {
        if (text == null) {
            Log.log(1, "SecUtils.xor - Unable to encrypt, text is null");
            return null;
        }
        if (key == null) {
            Log.log(1, "SecUtils.xor - Unable to encrypt, key is null");
            return text;
        }
        final int keyLength = key.length();
        final char[] chars = new char[text.length()];
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char)(text.charAt(i) ^ key.charAt(i % keyLength));
        }
        return new String(chars);
    }
}
