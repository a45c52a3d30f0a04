/*
 * Returns its input unchanged and ignores every other argument; CompositeCipher keeps it at pass
 * index 3.
 */
package com.evvifen.enterprise.foundation.crypto.cipher.impl;

import com.evvifen.enterprise.foundation.crypto.cipher.CipherStrategy;

/**
 * Pass-through: returns the same string unchanged.
 */
public class IdentityCipher implements CipherStrategy {

    @Override
    public String decrypt(String data, String arg, String keyMat, int mode) {
        return data;
    }
}
