package com.evvifen.enterprise.foundation.encoding;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static text helpers that pull the first regex match out of a string and cut trailing whitespace
 * or NUL padding off it, working only from their arguments.
 */
public class StringUtils {

    /**
     * @return the first match of regex in input, "" when there is none
     */
    public static String findFirst(String input, String regex) {
        // The pattern is compiled on every call, and a null input throws from matcher.
        Matcher matcher = Pattern.compile(regex).matcher(input);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * @return text without trailing whitespace and NUL characters
     */
    public static String trimTrailing(String text) {
        if (text == null) return null;
        int end = text.length();
        // Scans back to the last character that is kept. For example, "ab \0\0" ends with end at 2
        // and returns "ab", and all-blank text returns "".
        while (end > 0 && (Character.isWhitespace(text.charAt(end - 1)) || text.charAt(end - 1) == '\0')) {
            end--;
        }
        return text.substring(0, end);
    }
}
