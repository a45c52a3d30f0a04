/*
 * Replacement of the native key decryptor (a JNI library that cannot be had). It undoes the
 * replacement scheme that the replacement server encodes its keys with - not the original one:
 *   ctoDecKey(data, key): Base64-decode data (standard alphabet, with padding, no line breaks),
 *   XOR byte i with (key * 31 + i) & 0xFF, and read the bytes as a UTF-8 string.
 * The server encodes the other way round: UTF-8 bytes, XOR byte i with (key * 31 + i) & 0xFF,
 * Base64-encode.
 */
package com.example.ctodec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class CtoDecrytion {

    public String ctoDecKey(String data, int key) {
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= (byte) ((key * 31 + i) & 0xFF);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
