package unnamed;

import java.util.Vector;

public final class StringUtil
{
    /**
     * Makes control characters visible for logging. Example: a newline becomes four characters:
     * space, backslash, n, space. null gives null.
     */
    public static String escapeWhitespace(final String str)
    {
        // Escape carriage returns, newlines, tabs and NUL characters.
        StringBuffer dumpStr = new StringBuffer();

        if (null == str)
        {
            return null;
        }

        char[] chars = str.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] == '\r')
            {
                dumpStr.append(" \\r ");
            }
            else if (chars[i] == '\n')
            {
                dumpStr.append(" \\n ");
            }
            else if (chars[i] == '\t')
            {
                dumpStr.append(" \\t ");
            }
            else if (chars[i] == '\0')
            {
                dumpStr.append(" \\0 ");
            }
            else
            {
                dumpStr.append(chars[i]);
            }
        }

        return dumpStr.toString();
    }

    /**
     * Linear scan over the set.
     */
    private static boolean containsChar(final char ch, final char[] set)
    {
        for (int i = 0; i < set.length; ++i)
        {
            if (ch == set[i])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders all 64 bits, most significant first, in 16 groups of four, each followed by a space,
     * 80 characters in all. Example: 1L ends in "0001 ".
     */
    public static String formatBits(final long data)
    {
        StringBuffer bits = new StringBuffer();
        for (int i = 0; i < 16; ++i)
        {
            for (int j = 0; j < 4; ++j)
            {
                if (1 == (1 & (data >>> (63 - (i * 4 + j)))))
                {
                    bits.append("1");
                }
                else
                {
                    bits.append("0");
                }
            }
            bits.append(" ");
        }
        return bits.toString();
    }

    /**
     * This will split the string at each of the given delimiter characters,
     * using {@value #ESCAPE_CHAR_DEFAULT} as the escape character.
     * eg, if delims is "," the string "foo, bar" will yield a 2 element
     * vector with "foo" and " bar", but the string ",foo,,, bar,,"
     * will yield a 7 element vector with "", "foo", "", "", " bar",
     * "", "".
     *
     * Every character of the delimiter string is a delimiter on its own.
     * The delimiters may not contain {@value #ESCAPE_CHAR_DEFAULT}.
     * 
     * @param str The string to split
     * @param delims The delimiter characters
     * @return a vector of Strings containing each of the 'split' portions of
     * the input. Null if the delimiters contain the escape char.
     */
    public static Vector split(final String str, final String delims)
    {
        return splitWithEscape(str, delims, ESCAPE_CHAR_DEFAULT);
    }

    /**
     * default values for escape environment.
     */
    private static final char ESCAPE_CHAR_DEFAULT = '!';

    /**
     * This will split the string at each of the given delimiter characters.
     * eg, if delims is "," the string "foo, bar" will yield a 2 element
     * vector with "foo" and " bar", but the string ",foo,,, bar,,"
     * will yield a 7 element vector with "", "foo", "", "", " bar",
     * "", "".
     * special characters are handled by escaping. An escaped delimiter will not
     * split the string on that found delimiter, but included in the tokens.
     * i.e. splitWithEscape ("foo!,foo", ",", '!') will yield one token "foo,foo".
     * escape char can itself be escaped; any other escaped character is kept
     * together with the escape char.
     * Every character of the delimiter string is a delimiter on its own.
     * The delimiters may not contain the escape char.
     * 
     * @param str The string to split
     * @param delims The delimiter characters
     * @param escapechar The escape character
     * @return a vector of Strings containing each of the 'split' portions of
     * the input. Null if the delimiters contain the escape char.
     */
    public static Vector splitWithEscape(final String str, final String delims, final char escapechar)
    {
        // Rejected up front because the escape check runs before the delimiter check, so such a
        // delimiter could never split.
        final char[] delimiters = delims.toCharArray();

        for (int i = 0; i < delimiters.length; ++i)
        {
            if (escapechar == delimiters[i])
            {
                return null;
            }
        }

        final Vector tokens = new Vector();
        final char[] chars = str.toCharArray();
        final int length = chars.length;
        boolean escaping = false;

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < length; ++i)
        {
            char curr = chars[i];

            // Examples with '!' and ',': "a!!b" keeps "a!b", "a!,b" keeps "a,b" as one token, and
            // "a!xb" keeps "a!xb".
            if (escaping)
            {
                if (escapechar == curr || (StringUtil.containsChar(curr, delimiters)))
                {
                    sb.append(curr);
                }
                else
                {
                    sb.append(escapechar).append(curr);
                }
                escaping = false;
            }
            else if (escapechar == curr)
            {
                escaping = true;
            }
            else if (StringUtil.containsChar(curr, delimiters))
            {
                tokens.addElement(sb.toString());
                sb.setLength(0);
            }
            else
            {
                sb.append(curr);
            }
        }

        // The last token is always added. Empty input therefore gives one empty string, and a
        // trailing delimiter gives a trailing empty token. An escape char at the very end is
        // dropped.
        tokens.addElement(sb.toString());
        return tokens;
    }
}
