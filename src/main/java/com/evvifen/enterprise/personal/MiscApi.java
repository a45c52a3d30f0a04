/*
 * Three requests for app-level data; each reports its result through a Callbacks.Callback instead
 * of returning a value.
 */
package com.evvifen.enterprise.personal;

import com.evvifen.enterprise.foundation.Callbacks;

import java.util.HashMap;

public interface MiscApi {
    void getCreditOpenStatus(Callbacks.Callback<String> callback);

    void checkVersion( String version, String os, Callbacks.Callback<HashMap<String, String>> callback);

    void getAbout(Callbacks.Callback<String> callback);
}
