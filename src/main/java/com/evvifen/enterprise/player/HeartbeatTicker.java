/*
 * Measures elapsed play time in whole seconds on a background thread, leaving out the time spent
 * paused. start launches a thread that wakes once a second and recomputes playedSeconds from
 * baseTime. pause and resume record the paused span in pausedDuration, and the thread adds it to
 * baseTime on its next unpaused tick. reset and restart move baseTime to now. getCacheKey derives
 * an MD5 key from baseTime that stays fixed until clearCache or restart runs.
 */
package com.evvifen.enterprise.player;

import com.evvifen.enterprise.utils.http.Md5Utils;

public class HeartbeatTicker {

    public static final String TAG = "HeartbeatTicker";

    /**
     * 开始时间
     */
    private long startTime;

    /**
     * 基准时间，可以根据暂停时间
     */
    private long baseTime;

    /**
     * 结束时间
     */
    private long endTime;

    /**
     * 暂停开始时间
     */
    private long pauseStart;

    /**
     * 暂停结束时间
     */
    private long pauseEnd;

    /**
     * 暂停的时长，毫秒
     */
    private long pausedDuration;

    /**
     * 是否在跑表
     */
    private boolean running = false;

    /**
     * 是否暂停
     */
    private boolean paused = false;

    /**
     * 已播放的秒数
     */
    private long playedSeconds;

    /**
     * 跑表线程
     */
    private Thread ticker;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                while (running) {
                    if (running) {
                        if (!paused) {

                            // A zero baseTime means reset has not been called, so counting starts
                            // from the first tick.
                            if (baseTime == 0) {
                                baseTime = System.currentTimeMillis();
                            }
                            // Moving the base forward by the pause span removes that span from the
                            // count. For example, with base 10000 and a pause from 15000 to 18000,
                            // the base becomes 13000, and at 20500 playedSeconds is 7500 / 1000 =
                            // 7.
                            baseTime += pausedDuration;
                            pausedDuration=0;

                            playedSeconds = System.currentTimeMillis() - baseTime;
                            if (playedSeconds > 0) {
                                playedSeconds = playedSeconds / 1000;
                            } else {
                                playedSeconds = 0;
                            }
                        }
                        Thread.sleep(1000);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    public long getPlayedSeconds() {
        return playedSeconds;
    }

    private String cachedKey;

    public String getCacheKey(String lastKey) {
        if (cachedKey == null) {
            // Only the first call uses lastKey. Later calls return the same key, whatever they
            // pass, until clearCache clears it.
            cachedKey = Md5Utils.md5(baseTime + lastKey);
        }
        return cachedKey;
    }

    public void restart() {
        reset();
        clearCache();
    }

    public void clearCache() {
        cachedKey = null;
    }

    public void reset() {
        baseTime = System.currentTimeMillis();
        pausedDuration = 0;
        pauseStart = System.currentTimeMillis();
        playedSeconds = 0;
    }

    public void start() {
        if (!running) {
            running = true;
            ticker = new Thread(tick);
            ticker.start();
        }
    }

    public void stop() {
        running = false;
        ticker = null;
    }

    public void pause() {
        if (!paused) {
            paused = true;
            pauseStart = System.currentTimeMillis();
        }
    }

    public void resume() {
        if (paused) {
            pauseEnd = System.currentTimeMillis();
            pausedDuration = pauseEnd - pauseStart;
            pauseStart = 0;
            paused = false;
        }
    }
}
