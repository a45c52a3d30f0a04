// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.util;

import android.os.Build;

public final class Util {

  public static final int SDK_INT = Build.VERSION.SDK_INT;

  private Util() {}

  /** 0 = DASH, 1 = SmoothStreaming, 2 = HLS, 3 = other, from the file name's extension. */
  public static int inferContentType(String fileName) {
    fileName = fileName.toLowerCase();
    if (fileName.endsWith(".mpd")) {
      return 0;
    } else if (fileName.endsWith(".ism") || fileName.endsWith(".isml")) {
      return 1;
    } else if (fileName.endsWith(".m3u8")) {
      return 2;
    } else {
      return 3;
    }
  }
}
