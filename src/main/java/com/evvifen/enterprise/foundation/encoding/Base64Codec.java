/*
 * Turns raw bytes into a single-line Base64 string through android.util.Base64 with NO_WRAP.
 */
package com.evvifen.enterprise.foundation.encoding;

import android.util.Base64;

/**
 * Base64 of raw bytes (standard alphabet, no line breaks).
 */
public class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
