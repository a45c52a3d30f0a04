// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

  private ExoPlayerFactory() {}

  /**
   * Ignores all three arguments. ExoPlayer's factory builds the player's renderers from them.
   */
  public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector,
      DefaultLoadControl loadControl) {
    return new SimpleExoPlayer();
  }
}
