/*
 * Shared constants for the cipher passes: an encoded key, a ten-letter alphabet whose positions
 * stand for pass numbers, and the modes.
 */
package com.evvifen.enterprise.foundation.crypto;

public interface CryptoConstants {

    String encodedKey = "ZUR1XzUxQ3RvX3NpeXVhblRsdw==";
    char[] alphabet = new char[] { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'd', 'r', 'x'};

    interface CryptoModes {
        int MODE_FIRST = 1;
        int MODE_SECOND = 2;
    }
}
