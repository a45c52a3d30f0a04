package com.evvifen.enterprise.download;

/**
 * 下载队列的另一个名字：与 DownloadQueue 是同一个单例
 */
public final class DownloadCache {
    public static DownloadQueue getInstance() {
        return DownloadQueue.getInstance();
    }
}
