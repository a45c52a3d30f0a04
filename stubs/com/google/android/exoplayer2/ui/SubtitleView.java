// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

/** Keeps the cues it is given; draws nothing. */
public final class SubtitleView extends View {

  private List<Cue> cues;

  public SubtitleView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Does nothing here; ExoPlayer's applies the system caption style.
   */
  public void setUserDefaultStyle() {
  }

  public void setUserDefaultTextSize() {
  }

  public void onCues(List<Cue> cues) {
    this.cues = cues;
  }
}
