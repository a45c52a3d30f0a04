package com.evvifen.enterprise.personal.settings;

/**
 * UpdateChecker starts a check; UpdateListener receives its result, either an available update or
 * none.
 */
public interface UpdateCallbacks {
    interface UpdateListener {
        /**
         * 检测到新版本，允许升级
         *
         * @param updateInfo 版本更新信息
         * @param downUrl    下载链接
         * @param force      是否强制升级
         */
        void onUpdateAvailable(String updateInfo, String downUrl, boolean force);

        /**
         * 没有新版本，不需要升级
         */
        void onNoUpdate();
    }

    interface UpdateChecker {
        void checkForUpdate();
    }
}
