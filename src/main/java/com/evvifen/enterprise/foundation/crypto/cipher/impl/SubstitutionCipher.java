/*
 * In mode 1, undoes a fixed one-to-one substitution over the 62 letters and digits. It then keeps
 * eight scattered characters from the first 40 plus everything from index 40 on, reverses that,
 * converts it with AlphabetCodec and trims the end. Any null argument gives "-1", and other modes
 * give null. The map is rebuilt on every call and searched by value, so each lookup scans up to 62
 * entries.
 */
package com.evvifen.enterprise.foundation.crypto.cipher.impl;

import com.evvifen.enterprise.foundation.crypto.cipher.CipherStrategy;
import com.evvifen.enterprise.foundation.encoding.AlphabetCodec;
import com.evvifen.enterprise.foundation.encoding.StringUtils;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Character-level symbol substitution pass using a static mapping.
 */
public class SubstitutionCipher implements CipherStrategy {

    @Override
    public String decrypt(String data, String arg, String keyMat, int mode) {
        if (data == null || arg == null || keyMat == null) {
            return "-1";
        }
        // Keys are decoded characters and values are encoded ones, so decoding looks up a key by
        // its value.
        HashMap<String, String> ems = buildSubstitutionMap();
        // Return value is not used
        arg.replaceAll("\\D", "");
        String result = null;

        if (mode == 1) {
            StringBuilder code = new StringBuilder();
            for (int r = 0; r < data.length(); r++) {
                String vjmore = "" + data.charAt(r);
                // Characters that are not letters or digits match no value and pass through
                // unchanged.
                String vjmore1 = findKeyByValue(ems, vjmore);
                if (vjmore1 != null) {
                    vjmore = vjmore1;
                }
                code.append(vjmore);
            }

            int readAt = 0;
            // The gaps for mix 0 to 6 are 3, 2, 1, 0, 1, 2, 3, totalling 12, so the final gap is
            // 32 - 12 = 20 and readAt ends at exactly 40.
            int howMuchTo = 5;
            int offsetAcc = 0;
            StringBuilder decoded = new StringBuilder();
            // Pick 8 characters at growing gaps from the first 40
            for (int mix = 0; mix < 8; mix++) {
                int addNow;
                if (mix == 7) {
                    addNow = 32 - offsetAcc;
                } else {
                    addNow = 8 - howMuchTo;
                    addNow = Math.abs(addNow);
                    howMuchTo++;
                }
                // Reads indices 0, 4, 7, 9, 10, 12, 15 and 19, dropping the other 32 of the first
                // 40 characters; an input shorter than 40 makes substring throw.
                decoded.append(code.substring(readAt, readAt + 1));
                readAt++;
                readAt += addNow;
                offsetAcc += addNow;
            }
            // The kept characters come first and the tail follows, then the whole string is
            // reversed before conversion.
            String engine = decoded.append(code.substring(40)).reverse().toString();
            result = AlphabetCodec.convert(engine, 1);
            result = StringUtils.trimTrailing(result);
        }
        return result;
    }

    /**
     * Maps each decoded character to its encoded form; the values are a permutation of the same 62
     * letters and digits.
     */
    private HashMap<String, String> buildSubstitutionMap() {
        HashMap<String, String> ems = new HashMap<String, String>();
        ems.put("0", "B");
        ems.put("1", "q");
        ems.put("2", "r");
        ems.put("3", "C");
        ems.put("4", "w");
        ems.put("5", "x");
        ems.put("6", "V");
        ems.put("7", "e");
        ems.put("8", "f");
        ems.put("9", "D");
        ems.put("a", "9");
        ems.put("b", "4");
        ems.put("c", "5");
        ems.put("d", "7");
        ems.put("e", "m");
        ems.put("f", "n");
        ems.put("g", "o");
        ems.put("h", "H");
        ems.put("i", "I");
        ems.put("j", "N");
        ems.put("k", "O");
        ems.put("l", "P");
        ems.put("m", "Q");
        ems.put("n", "R");
        ems.put("o", "S");
        ems.put("p", "U");
        ems.put("q", "X");
        ems.put("r", "L");
        ems.put("s", "M");
        ems.put("t", "a");
        ems.put("u", "b");
        ems.put("v", "F");
        ems.put("w", "c");
        ems.put("x", "d");
        ems.put("y", "g");
        ems.put("z", "h");
        ems.put("A", "i");
        ems.put("B", "j");
        ems.put("C", "y");
        ems.put("D", "z");
        ems.put("E", "k");
        ems.put("F", "l");
        ems.put("G", "6");
        ems.put("H", "G");
        ems.put("I", "A");
        ems.put("J", "p");
        ems.put("K", "s");
        ems.put("L", "t");
        ems.put("M", "u");
        ems.put("N", "J");
        ems.put("O", "K");
        ems.put("P", "v");
        ems.put("Q", "W");
        ems.put("R", "0");
        ems.put("S", "Y");
        ems.put("T", "Z");
        ems.put("U", "2");
        ems.put("V", "3");
        ems.put("W", "E");
        ems.put("X", "T");
        ems.put("Y", "8");
        ems.put("Z", "1");
        return ems;
    }

    /**
     * Returns the key whose value equals v, or null; because every value is distinct, HashMap
     * iteration order cannot change the result.
     */
    private String findKeyByValue(HashMap<String, String> map, String v) {
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (map.get(key).equals(v)) {
                return key;
            }
        }
        return null;
    }
}
