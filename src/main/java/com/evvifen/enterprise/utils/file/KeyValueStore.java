package com.evvifen.enterprise.utils.file;

import android.support.annotation.Nullable;

/**
 * Typed key-value storage. Each getter returns defaultValue when no value is stored under the key.
 */
public interface KeyValueStore {
    float getFloat(String keyName, float defaultValue);

    int getInt(String keyName, int defaultValue);

    long getLong(String keyName, long defaultValue);

    /**
     * May return null, for example when null is passed as the default.
     */
    @Nullable
    String getString(String keyName, @Nullable String defaultValue);

    void clear();

    boolean contains(String keyName);

    /**
     * Retrieves a boolean preference value
     */
    boolean getBoolean(String keyName, boolean defaultValue);

    /**
     * Removes a preference value
     */
    void remove(String keyName);

    void putFloat(String keyName, float value);

    /**
     * Saves an integer preference value
     */
    void putInt(String keyName, int value);

    /**
     * Saves a long preference value
     */
    void putLong(String keyName, long value);

    /**
     * Saves a string preference value
     */
    void putString(String keyName, @Nullable String value);

    /**
     * Saves a flag preference value
     */
    void putBoolean(String keyName, boolean value);
}
