// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.text;

/**
 * No fields here; ExoPlayer's Cue carries the text and its position.
 */
public class Cue {
}
