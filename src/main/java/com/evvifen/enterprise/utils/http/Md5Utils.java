/*
 * Hashes text into a lowercase hex MD5 string.
 */
package com.evvifen.enterprise.utils.http;

import java.security.MessageDigest;

public class Md5Utils {

    /**
     * @return the 32 lowercase hex digits of the MD5 of the UTF-8 text, null for null text or on failure
     */
    public static String md5(String text) {
        if (text == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes positive, so byte -1 prints as "ff" and
                // every byte gives exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
