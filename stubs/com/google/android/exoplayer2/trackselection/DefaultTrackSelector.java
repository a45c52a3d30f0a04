// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

public class DefaultTrackSelector extends MappingTrackSelector {

  /**
   * Both arguments are ignored here, unlike in ExoPlayer.
   */
  public DefaultTrackSelector(Handler eventHandler, AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory) {
  }
}
