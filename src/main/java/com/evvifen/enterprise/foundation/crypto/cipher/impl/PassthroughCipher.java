/*
 * Returns the data unchanged and ignores the key, key material and mode; CompositeCipher keeps it
 * at pass index 4, where a header letter can select it.
 */
package com.evvifen.enterprise.foundation.crypto.cipher.impl;

import com.evvifen.enterprise.foundation.crypto.cipher.CipherStrategy;

/**
 * Identity bypass — returns the same string untouched.
 * Represents a pipeline node that performs no transformation.
 */
public class PassthroughCipher implements CipherStrategy {

    @Override
    public String decrypt(String data, String arg, String keyMat, int mode) {
        return data;
    }
}
