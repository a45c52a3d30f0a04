/*
 * Hands the work to Base64Util's UTF-8 methods, so decoding bad input throws just as it does
 * there.
 */
package com.evvifen.enterprise.foundation.encoding;

/**
 * Converts text between plain and Base64 form: mode 1 decodes, any other mode encodes.
 */
public class AlphabetCodec {

    public static String convert(String data, int mode) {
        return mode == 1 ? Base64Util.decode(data) : Base64Util.encode(data);
    }
}
