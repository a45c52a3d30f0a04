/*
 * Stores key-value pairs in a private SharedPreferences file using AES. Each key name is encrypted
 * with an ECB cipher and each value with a CBC cipher, and both results are Base64-encoded. ECB is
 * deterministic, so a given name always maps to the same stored key, which lets contains, getters
 * and remove find the entry again. The constructor builds all three ciphers once, from a SHA-256
 * digest of the key string and a fixed IV, and every later call reuses them. getInstance caches
 * one process-wide instance, while the public constructors create independent ones.
 */
package com.evvifen.enterprise.utils.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted Preferences
 * <p>
 * Warning, this class is NOT thread safe
 */
public class EncryptedPreferences implements KeyValueStore {

    private static final String UTF8_CHARSET = "UTF-8";

    private static EncryptedPreferences instance = null;

    private final SharedPreferences preferences;
    private final Cipher cbcEncryptCipher;
    private final Cipher cbcDecryptCipher;
    private final Cipher ecbCipher;
    /**
     * When false, key names are stored as given, but values are still encrypted, because
     * putEncrypted always uses the CBC cipher.
     */
    private final boolean useEncryption;

    private final static String CBC_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final static String ECB_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private final static String SHA256_ALGORITHM = "SHA-256";

    /**
     * Only the first call's context and code take effect. Later calls return the cached instance
     * even when they pass a different code.
     */
    public static EncryptedPreferences getInstance(Context context, String coursessCode) {
        if (EncryptedPreferences.instance == null) {
            // 此处的key
            EncryptedPreferences.instance = new EncryptedPreferences(context, coursessCode,
                    coursessCode + "KEY_SUFFIX_PLACEHOLDER", true);
        }
        return EncryptedPreferences.instance;
    }

    /**
     * A store of its own file courseCode, keyed like getInstance.
     */
    public EncryptedPreferences(Context context, String courseCode) throws CryptoException {
        this(context, courseCode, courseCode + "KEY_SUFFIX_PLACEHOLDER", true);
    }

    /**
     * The ciphers are created before initCiphers runs because createIv reads the block size from
     * cbcEncryptCipher. Checked security and encoding failures are rethrown as the unchecked
     * CryptoException.
     */
    public EncryptedPreferences(Context context, String courseCode, String key,
                                boolean useEncryption) throws CryptoException {
        try {
            cbcEncryptCipher = Cipher.getInstance(CBC_TRANSFORMATION);
            cbcDecryptCipher = Cipher.getInstance(CBC_TRANSFORMATION);
            ecbCipher = Cipher.getInstance(ECB_TRANSFORMATION);

            initCiphers(key);

            preferences = context.getSharedPreferences(courseCode, Context.MODE_PRIVATE);
            this.useEncryption = useEncryption;
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    protected void initCiphers(String secretKey) throws UnsupportedEncodingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException {
        IvParameterSpec ivParams = createIv();
        SecretKeySpec key = createKey(secretKey);

        cbcEncryptCipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
        cbcDecryptCipher.init(Cipher.DECRYPT_MODE, key, ivParams);

        ecbCipher.init(Cipher.ENCRYPT_MODE, key);
    }

    /**
     * Takes the first block-size bytes of the constant string (16 for AES) using the platform
     * default charset. The same IV initializes both CBC ciphers, so values encrypted here can be
     * decrypted later.
     */
    protected IvParameterSpec createIv() {
        final String iv = "e4a09cd8c71a2ba32ba460a428005782";
        byte[] ivBytes = new byte[cbcEncryptCipher.getBlockSize()];
        byte[] tmpBytes = iv.getBytes();
        System.arraycopy(tmpBytes, 0, ivBytes, 0, cbcEncryptCipher.getBlockSize());
        return new IvParameterSpec(ivBytes);
    }

    /**
     * The SHA-256 digest is 32 bytes, so any key string becomes a 256-bit AES key.
     */
    protected SecretKeySpec createKey(String secretKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        byte[] keyBytes = sha256Digest(secretKey);
        SecretKeySpec key = new SecretKeySpec(keyBytes, CBC_TRANSFORMATION);
        return key;
    }

    protected byte[] sha256Digest(String secretKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        MessageDigest sha256 = MessageDigest.getInstance(SHA256_ALGORITHM);
        sha256.reset();
        byte[] buffer = sha256.digest(secretKey.getBytes(UTF8_CHARSET));
        return buffer;
    }

    /**
     * A null value removes the entry instead of storing it. Crypto and other failures are only
     * printed, whereas the other putters let CryptoException propagate.
     */
    @Override
    public void putString(String name, String value) {
        try {
            if (value == null) {
                preferences.edit().remove(encryptKey(name)).apply();
            } else {
                putEncrypted(encryptKey(name), value);
            }
        } catch (CryptoException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void putLong(String name, long value) {
        putEncrypted(encryptKey(name), Long.toString(value));
    }

    @Override
    public void putFloat(String name, float value) {
        putEncrypted(encryptKey(name), Float.toString(value));
    }

    @Override
    public void putBoolean(String name, boolean value) {
        putEncrypted(encryptKey(name), Boolean.toString(value));
    }

    @Override
    public void remove(String name) {
        preferences.edit().remove(encryptKey(name)).apply();
    }

    @Override
    public void putInt(String name, int value) {
        putEncrypted(encryptKey(name), Integer.toString(value));
    }

    /**
     * Returns null, not the default, when the entry exists but decryption fails, because
     * decryptValue swallows that failure.
     */
    @Override
    public String getString(String name, String defaultValue) throws CryptoException {
        if (preferences.contains(encryptKey(name))) {
            String encryptedValue = preferences.getString(encryptKey(name), "");
            return decryptValue(encryptedValue);
        }
        return defaultValue;
    }

    @Override
    public long getLong(String name, long defaultValue) throws CryptoException {
        if (preferences.contains(encryptKey(name))) {
            String encryptedValue = preferences.getString(encryptKey(name), "");
            // If decryption failed, parsing the resulting null throws NumberFormatException.
            return Long.parseLong(decryptValue(encryptedValue));
        }
        return defaultValue;
    }

    @Override
    public float getFloat(String name, float defaultValue) throws CryptoException {
        if (preferences.contains(encryptKey(name))) {
            String encryptedValue = preferences.getString(encryptKey(name), "");
            return Float.parseFloat(decryptValue(encryptedValue));
        }
        return defaultValue;
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) throws CryptoException {
        if (preferences.contains(encryptKey(name))) {
            String encryptedValue = preferences.getString(encryptKey(name), "");
            // Boolean.parseBoolean(null) returns false, so a value that fails to decrypt reads as
            // false, not as the default.
            return Boolean.parseBoolean(decryptValue(encryptedValue));
        }
        return defaultValue;
    }

    @Override
    public boolean contains(String name) {
        return preferences.contains(encryptKey(name));
    }

    @Override
    public int getInt(String name, int defaultValue) throws CryptoException {
        if (preferences.contains(encryptKey(name))) {
            String encryptedValue = preferences.getString(encryptKey(name), "");
            return Integer.parseInt(decryptValue(encryptedValue));
        }
        return defaultValue;
    }

    public void commitPending() {
        preferences.edit().apply();
    }

    @Override
    public void clear() {
        preferences.edit().clear().apply();
    }

    /**
     * The ECB cipher is initialized without an IV and is deterministic, so encrypting the same
     * name twice in one getter yields the same stored key both times.
     */
    private String encryptKey(String key) {
        if (useEncryption) {
            String encryptedKey = encryptValue(key, ecbCipher);
            return encryptedKey;
        }

        return key;
    }

    private void putEncrypted(String key, String value) throws CryptoException {
        String encryptedValue = encryptValue(value, cbcEncryptCipher);
        preferences.edit().putString(key, encryptedValue).apply();
    }

    /**
     * Any failure, including a NullPointerException from a null value, becomes a CryptoException.
     * NO_WRAP keeps the Base64 text on a single line.
     */
    protected String encryptValue(String value, Cipher cipher) throws CryptoException {
        byte[] encryptedValue = null;
        try {
            encryptedValue = runCipher(cipher,
                    value.getBytes(UTF8_CHARSET));
        } catch (Exception e) {
            throw new CryptoException(e);
        }
        return Base64.encodeToString(encryptedValue, Base64.NO_WRAP);
    }

    protected String decryptValue(String encryptedValue) {
        // Malformed Base64 throws IllegalArgumentException here, before the try, so that case is
        // not turned into a null result.
        byte[] cipherText = Base64.decode(encryptedValue, Base64.NO_WRAP);
        String decryptedValue = null;
        try {
            byte[] decryptedValueBytes = runCipher(cbcDecryptCipher, cipherText);
            decryptedValue = new String(decryptedValueBytes, UTF8_CHARSET);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedValue;
    }

    /**
     * doFinal resets the cipher to the state it had after init, so the same Cipher object can be
     * reused on every call with the same key and IV.
     */
    private static byte[] runCipher(Cipher cipher, byte[] input) throws CryptoException {
        try {
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Unchecked, so callers are not forced to catch it. The throws clauses on the getters only
     * document that it can occur.
     */
    public static class CryptoException extends RuntimeException {
        public CryptoException(Throwable throwable) {
            super(throwable);
        }

    }
}
