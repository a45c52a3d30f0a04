// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveVideoTrackSelection {

  public static final class Factory {

    /**
     * The meter is ignored here; ExoPlayer adapts the video bitrate with it.
     */
    public Factory(BandwidthMeter bandwidthMeter) {
    }
  }

  private AdaptiveVideoTrackSelection() {}
}
