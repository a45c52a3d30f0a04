/*
 * Defines the single-pass contract that each cipher class implements, and the keyed multi-pass
 * contract that CompositeCipher meets by chaining single passes, feeding each pass's output into
 * the next.
 */
package com.evvifen.enterprise.foundation.crypto.cipher;

/**
 * One pass of the layered cipher.
 *
 * Each implementation is stateless and handles one pass.
 */
public interface CipherStrategy {

    /**
     * One pass over the text.
     *
     * @param input   text to transform
     * @param arg     numeric key or hash input
     * @param keyMat  key material — typically a decoded secret or hash input
     * @param mode    one of the CryptoModes values
     * @return transformed data
     */
    String decrypt(String input, String arg, String keyMat, int mode);

    /**
     * Runs several passes in an order taken from the data.
     */
    interface KeyedCipherStrategy {
        /**
         * The key arrives as a string; CompositeCipher hands it on unchanged as the arg of every
         * single pass.
         */
        String decrypt(String data, String key, int mode);
    }
}
