/*
 * In mode 1, rebuilds text by merging two character pools under a bit mask. It drops fixed
 * positions from the input, reverses the rest and converts it with AlphabetCodec, then splits the
 * result into a leading digit run, a trailing digit run and the middle. Each trailing digit
 * becomes three mask bits: a 1 bit takes the next leading digit and a 0 bit takes the next middle
 * character. Other modes return null.
 */
package com.evvifen.enterprise.foundation.crypto.cipher.impl;

import com.evvifen.enterprise.foundation.crypto.cipher.CipherStrategy;
import com.evvifen.enterprise.foundation.encoding.AlphabetCodec;
import com.evvifen.enterprise.foundation.encoding.StringUtils;

/**
 * Character-level demultiplexing driven by a binary mask built
 * from the trailing digits.
 */
public class BinaryShuffleCipher implements CipherStrategy {

    @Override
    public String decrypt(String data, String arg, String keyMat, int mode) {
        // Any null argument gives the string "-1" rather than null.
        if (data == null || arg == null || keyMat == null) {
            return "-1";
        }
        // Return value is not used
        arg.replaceAll("\\D", "");
        String result = null;

        if (mode == 1) {
            // Extract engine block
            StringBuilder blockBuilder = new StringBuilder();
            // Keeps indices 0-6, 10-11 and 15 up to the last three characters, dropping 7-9, 12-14
            // and the final three; the input needs at least 18 characters or substring throws.
            blockBuilder.append(data, 0, 7)
                    .append(data, 10, 12)
                    .append(data, 15, data.length() - 3);
            String engine = blockBuilder.reverse().toString();

            String decoded = AlphabetCodec.convert(engine, 1);
            // The first decoded digit says how many leading mask bits to skip; e.g. trailing
            // digits "12" give bits 001010, and a skip of 1 leaves 01010.
            int howMuchTo = Integer.parseInt(decoded.substring(0, 1));
            int startIndex = 6;

            // Drops the first six and last three decoded characters, which include the skip digit.
            String cutString = decoded.substring(startIndex, decoded.length() - 3);

            String p3 = StringUtils.findFirst(cutString, "^\\d*");
            String p1 = StringUtils.findFirst(cutString, "\\d*$");
            // The two digit runs are used as character classes, removing their digits from the
            // start and from the end respectively.
            String c = cutString
                    .replaceAll("^[" + p3 + "]+", "")
                    .replaceAll("[" + p1 + "]+$", "");

            StringBuilder nums = new StringBuilder();
            for (int i = 0, len = p1.length(); i < len ; i++) {
                int p1s = Integer.valueOf("" + p1.charAt(i));
                String temp = Integer.toBinaryString(p1s);
                int tempLength = temp.length();
                StringBuilder toFill = new StringBuilder();
                // Left-pads to three bits, so each digit from 0 to 7 yields exactly three bits; 8
                // and 9 yield four.
                while (tempLength < 3) {
                    toFill.append("0");
                    tempLength++;
                }
                temp = toFill.append(temp).toString();
                nums.append(temp);
            }
            String binary = nums.substring(howMuchTo);
            int binaryLength = binary.length();

            int cCount = 0;
            int dCount = 0;
            StringBuilder innerBuilder = new StringBuilder();

            // The number of 1 bits must not exceed p3's length, and the number of 0 bits must not
            // exceed c's length, or charAt throws.
            for (int r = 0; r < binaryLength; r++) {
                int binary_s = Integer.valueOf("" + binary.charAt(r));
                if (binary_s == 1) {
                    innerBuilder.append(p3.charAt(cCount));
                    cCount++;
                } else {
                    innerBuilder.append(c.charAt(dCount));
                    dCount++;
                }
            }

            result = innerBuilder.toString();
        }
        return result;
    }
}
