// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.source;

/** The app passes none; no event is reported. */
public interface AdaptiveMediaSourceEventListener {
}
