/*
 * Hands the data and the integer-parsed key to CtoDecrytion.ctoDecKey, ignoring the key material
 * and the mode.
 */
package com.evvifen.enterprise.foundation.crypto.cipher.impl;

import com.evvifen.enterprise.foundation.crypto.cipher.CipherStrategy;
import com.example.ctodec.CtoDecrytion;

/**
 * Delegates to the native decryptor with the numeric key.
 */
public class CtoDecryptCipher implements CipherStrategy {

    @Override
    public String decrypt(String data, String arg, String keyMat, int mode) {
        CtoDecrytion decoder = new CtoDecrytion();
        // A null or non-numeric arg makes parseInt throw NumberFormatException.
        return decoder.ctoDecKey(data, Integer.parseInt(arg));
    }
}
