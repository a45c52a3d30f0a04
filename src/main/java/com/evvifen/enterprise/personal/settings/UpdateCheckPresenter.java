/*
 * Asks the server through MiscApi whether a newer build exists for the version string "1.2.0" and
 * the application's channel. It turns the reply's status into an UpdateListener call: 0 means no
 * update, 1 means optional update, 2 means forced update. Before notifying, each outcome stores
 * the result as settingsIsUpdate in the config prefs. A failed request or an exception while
 * reading the reply is reported as no update.
 */
package com.evvifen.enterprise.personal.settings;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.personal.MiscApi;
import com.evvifen.enterprise.personal.MiscService;
import com.evvifen.enterprise.utils.FormatUtils;

import java.util.HashMap;

public class UpdateCheckPresenter implements UpdateCallbacks.UpdateChecker {
    private final UpdateCallbacks.UpdateListener listener;
    private final MiscApi model;

    public UpdateCheckPresenter(UpdateCallbacks.UpdateListener listener) {
        this.listener = listener;
        model = new MiscService();
    }
    @Override
    public void checkForUpdate() {
        model.checkVersion("1.2.0", CtoApplication.getInstance().getChannel(), new Callbacks.Callback<HashMap<String, String>>() {
            @Override
            public void onSuccess(HashMap<String, String> result) {
                try {
                    // A null result leaves status at 0, so it is handled as no update.
                    int status = 0;
                    if (result != null) {
                        status = FormatUtils.parseInteger(result.get("status"));
                    }
                    // A status other than 0, 1 or 2 matches no case, so no listener method is
                    // called and the stored flag is left unchanged.
                    switch (status) {
                        case 0://无最新版
                            applyNoUpdate();
                            break;
                        case 1://有最新版
                            // updateInfo and downUrl are passed on as the map holds them and can
                            // be null if the keys are absent.
                            String info = result.get("updateInfo");
                            String url = result.get("downUrl");
                            applyUpdate(info, url, false);
                            break;
                        case 2://强制更新
                            String _info = result.get("updateInfo");
                            String _url = result.get("downUrl");
                            applyUpdate(_info, _url, true);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    applyNoUpdate();
                }
            }

            @Override
            public void onFailure(String errorCode, String msg) {
                applyNoUpdate();
            }
        });
    }

    private void applyUpdate(String info, String url, boolean force) {
        // The flag is written before the listener runs, so code called from onUpdateAvailable
        // already sees true.
        CtoApplication.getInstance().getConfigPrefs().putBoolean("settingsIsUpdate", true);
        listener.onUpdateAvailable(info, url, force);
    }

    private void applyNoUpdate() {
        CtoApplication.getInstance().getConfigPrefs().putBoolean("settingsIsUpdate", false);
        listener.onNoUpdate();
    }
}
