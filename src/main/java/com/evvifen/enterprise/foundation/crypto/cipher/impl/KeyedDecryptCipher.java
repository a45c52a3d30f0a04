/*
 * In mode 2, inserts each character of the hash of arg plus keyMat into the data at a position
 * taken from that character's code, then Base64-encodes the result. Other modes send the data and
 * the integer key to CtoDecrytion.
 */
package com.evvifen.enterprise.foundation.crypto.cipher.impl;

import com.evvifen.enterprise.foundation.crypto.cipher.CipherStrategy;
import com.evvifen.enterprise.foundation.encoding.Base64Util;
import com.evvifen.enterprise.utils.http.Md5Utils;
import com.example.ctodec.CtoDecrytion;

/**
 * Keyed pass: mode 2 scatters the hash of the key into the input and
 * encodes the result; other modes use the native decryptor.
 */
public class KeyedDecryptCipher implements CipherStrategy {

    @Override
    public String decrypt(String data, String arg, String keyMat, int mode) {
        String result;
        // Any null or empty argument yields "-1" before any hashing happens.
        if (data != null && !"".equals(data)
                && arg != null && !"".equals(arg)
                && keyMat != null && !"".equals(keyMat)) {
            String idx = Md5Utils.md5(arg + keyMat);
            if (mode == 2) {
                for (int i = 0, size = idx.length(); i < size; i++) {
                    // Positions are taken against the growing data, so each insertion shifts later
                    // ones; e.g. '7' (code 55) inserted into 10 characters lands at index 5, and
                    // the data grows to 11.
                    int pos = idx.charAt(i) % data.length();
                    data = data.substring(0, pos) + idx.charAt(i) + data.substring(pos);
                }
                result = Base64Util.encode(data);
            } else {
                CtoDecrytion decoder = new CtoDecrytion();
                result = decoder.ctoDecKey(data, Integer.parseInt(arg));
            }
        } else {
            result = "-1";
        }
        return result;
    }
}
