/*
 * In mode 1, converts the data with AlphabetCodec and finds the first 16 characters of
 * Md5Utils.md5(keyMat + arg) as a marker. It returns what follows the marker only when that text's
 * length equals the hex number before the marker. It returns null otherwise, and in every other
 * mode.
 */
package com.evvifen.enterprise.foundation.crypto.cipher.impl;

import com.evvifen.enterprise.foundation.crypto.cipher.CipherStrategy;
import com.evvifen.enterprise.foundation.encoding.AlphabetCodec;
import com.evvifen.enterprise.utils.http.Md5Utils;

/**
 * Reads a hex length prefix that ends at a hash-derived marker and
 * returns the payload after the marker when its length matches.
 */
public class HexHeaderCipher implements CipherStrategy {

    @Override
    public String decrypt(String data, String arg, String keyMat, int mode) {
        String v;
        String vm = null;

        if (mode == 1) {
            data = AlphabetCodec.convert(data, mode);
            String t = keyMat + arg;
            String m = Md5Utils.md5(t);
            // A null hash leaves vm null, and indexOf(null) then throws.
            vm = (m != null ? m.substring(0, 16) : null);

            int hexAt = data.indexOf(vm);

            if (hexAt != -1) {
                String headerHex = data.substring(0, hexAt);
                // E.g. prefix "1a" requires a 26-character payload; an empty prefix (marker at
                // index 0) or a non-hex one throws NumberFormatException.
                int headerLen = Integer.valueOf(headerHex, 16);
                v = data.substring(hexAt + 16);
                if (!(v.length() == headerLen)) {
                    v = null;
                }
            } else {
                v = null;
            }
            // vm doubles as the return holder, which is why modes other than 1 return null.
            vm = v;
        }
        return vm;
    }
}
