/*
 * Chains single-pass ciphers in an order chosen by the mode. Every pass receives the same numeric
 * key and the Base64-decoded constant key. Mode 2 applies passes 5, 6 and 7 in order, then embeds
 * their pass numbers as alphabet letters at fixed positions of the output. Other modes read those
 * letters back from positions 13, 8 and 4, remove them, and run the named passes. If the letter at
 * 13 maps to 0-2, pass 1 gets the whole input instead.
 */
package com.evvifen.enterprise.foundation.crypto.cipher.impl;

import com.evvifen.enterprise.foundation.crypto.CryptoConstants;
import com.evvifen.enterprise.foundation.crypto.cipher.CipherStrategy;
import com.evvifen.enterprise.foundation.encoding.Base64Util;
import java.util.Random;

/**
 * Composition strategy that routes through the full pipeline.
 * Holds one of each cipher strategy and orchestrates the pass order.
 */
public class CompositeCipher implements CipherStrategy.KeyedCipherStrategy {

    @Override
    public String decrypt(String data, String key, int mode) {
        String result = "";

        // Index 0 is null so that alphabet positions map straight onto pass numbers; a letter that
        // is missing from the alphabet, or sits past its eighth entry, makes the lookup throw.
        CipherStrategy[] navigation = new CipherStrategy[] {
                null,
                new KeyedDecryptCipher(),       // index 1
                new CtoDecryptCipher(),          // index 2
                new IdentityCipher(),            // index 3
                new PassthroughCipher(),          // index 4
                new BinaryShuffleCipher(),        // index 5
                new SubstitutionCipher(),                      // index 6
                new HexHeaderCipher()            // index 7
        };

        if (mode == CryptoConstants.CryptoModes.MODE_SECOND) {
            int[] indexes = new int[] { 5, 6, 7 };
            int cum = 0;

            for (int i = 0; i < indexes.length; i++) {
                int idx = indexes[i];
                cum += idx;
                if (i == 2 && cum < 1) {
                    idx = new Random().nextInt(3) + 5;
                    indexes[i] = idx;
                }

                CipherStrategy step = navigation[idx];
                if (step != null) {
                    // Each pass gets the previous pass's output, the caller's key and the same
                    // decoded constant key.
                    data = step.decrypt(data, key, Base64Util.decode(CryptoConstants.encodedKey), mode);
                }
            }

            char[] chars = CryptoConstants.alphabet;
            StringBuilder sb = new StringBuilder();
            // Inserts alphabet[1] at position 1 and the three pass letters at positions 4, 8 and
            // 13; data needs at least 10 characters.
            sb.append(data, 0, 1).append(chars[1])
                    .append(data, 1, 3).append(chars[indexes[0]])
                    .append(data, 3, 6).append(chars[indexes[1]])
                    .append(data, 6, 10).append(chars[indexes[2]])
                    .append(data, 10, data.length());

            result = sb.toString();
        } else {
            // Other modes: characters at fixed positions select the passes
            StringBuilder headerCollector = new StringBuilder();
            // Removes positions 1, 4, 8 and 13, the inverse of the mode-2 insertions; the input
            // needs at least 14 characters.
            headerCollector
                    .append(data, 0, 1)
                    .append(data, 2, 4)
                    .append(data, 5, 8)
                    .append(data, 9, 13)
                    .append(data, 14, data.length());

            String alpha = new String(CryptoConstants.alphabet);
            // Reading from position 13 first reverses the mode-2 order: letters for 5, 6 and 7 run
            // passes 7, 6 and then 5.
            int[] headers = new int[] {
                    alpha.indexOf(data.substring(13, 14)),
                    alpha.indexOf(data.substring(8, 9)),
                    alpha.indexOf(data.substring(4, 5))
            };

            // On this branch pass 1 sees the original data with the header letters still in place.
            if (headers[0] == 0 || headers[0] == 1 || headers[0] == 2) {
                result = navigation[1].decrypt(data, key, Base64Util.decode(CryptoConstants.encodedKey), mode);
            } else {
                result = headerCollector.toString();
                for (int stepIdx : headers) {
                    CipherStrategy step = navigation[stepIdx];
                    if (step != null) {
                        result = step.decrypt(result, key, Base64Util.decode(CryptoConstants.encodedKey), mode);
                    }
                }
            }
        }
        return result;
    }
}
