/*
 * Shares one executor: five core threads draw from an unbounded queue, so the pool starts no
 * thread beyond five.
 */
package com.evvifen.enterprise.foundation;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            5, 10, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>()
    );
}
