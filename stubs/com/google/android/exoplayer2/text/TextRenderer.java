// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.text;

import java.util.List;

public final class TextRenderer {

  public interface Output {
    void onCues(List<Cue> cues);
  }

  /**
   * Never created here; ExoPlayer's TextRenderer decodes subtitles and passes cues to its Output.
   */
  private TextRenderer() {}
}
