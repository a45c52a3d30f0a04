// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;

/** Reports each finished transfer as one sample: bytes, time taken and bits per second. */
public final class DefaultBandwidthMeter implements BandwidthMeter {

  private final Handler eventHandler;
  private final EventListener eventListener;

  public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  void onTransferEnd(final long bytes, long elapsedMs) {
    final int elapsed = (int) Math.max(1, elapsedMs);
    // The handler and listener are not null-checked here. ExoPlayer skips the report when either
    // one is null.
    eventHandler.post(new Runnable() {
      @Override
      public void run() {
        eventListener.onBandwidthSample(elapsed, bytes, bytes * 8000 / elapsed);
      }
    });
  }
}
