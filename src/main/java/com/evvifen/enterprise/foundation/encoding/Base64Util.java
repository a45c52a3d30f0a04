/*
 * Converts between UTF-8 text and Base64 strings through android.util.Base64. encode and decode
 * use the standard alphabet; decodeUrlSafe uses the URL-safe one, where '-' and '_' stand for '+'
 * and '/'.
 */
package com.evvifen.enterprise.foundation.encoding;

import android.util.Base64;

/**
 * Base64 of UTF-8 text (standard alphabet, no line breaks).
 */
public class Base64Util {

    public static String encode(String text) {
        // NO_WRAP keeps the output on one line; the DEFAULT flag would break it every 76
        // characters.
        return Base64.encodeToString(text.getBytes(java.nio.charset.Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * @throws IllegalArgumentException for text that is not Base64 (callers catch it)
     */
    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), java.nio.charset.Charset.forName("UTF-8"));
    }

    public static String decodeUrlSafe(String text) {
        return new String(Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP), java.nio.charset.Charset.forName("UTF-8"));
    }
}
