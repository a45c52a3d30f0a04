// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the playlist (the first variant of a master playlist) and sums its #EXTINF durations.
 * The content key (this app's own argument, for AES-128 segments) is kept; as nothing is rendered,
 * no segment is fetched or decrypted.
 */
public final class HlsMediaSource implements MediaSource {

  private final Uri uri;
  private final String contentKey;
  private final DataSource.Factory dataSourceFactory;

  public HlsMediaSource(Uri uri, String contentKey, DataSource.Factory dataSourceFactory, Handler eventHandler,
      AdaptiveMediaSourceEventListener eventListener) {
    this.uri = uri;
    this.contentKey = contentKey;
    this.dataSourceFactory = dataSourceFactory;
  }

  @Override
  public long loadDurationMs() throws IOException {
    Uri playlistUri = uri;
    for (int depth = 0; depth < 2; depth++) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(
          dataSourceFactory.createDataSource().open(playlistUri), "UTF-8"));
      double seconds = 0;
      int segments = 0;
      boolean variantNext = false;
      Uri variant = null;
      try {
        for (String line; (line = reader.readLine()) != null; ) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            String value = line.substring(8);
            int comma = value.indexOf(',');
            seconds += Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
            segments++;
          } else if (line.startsWith("#EXT-X-STREAM-INF")) {
            variantNext = true;
          } else if (variantNext && !line.isEmpty() && !line.startsWith("#")) {
            variant = Uri.parse(java.net.URI.create(playlistUri.toString()).resolve(line).toString());
            break;
          }
        }
      } catch (NumberFormatException e) {
        throw new IOException("Bad #EXTINF in " + playlistUri, e);
      } finally {
        reader.close();
      }
      if (variant == null) {
        if (segments == 0) {
          throw new IOException("No media segments in " + playlistUri);
        }
        return (long) (seconds * 1000);
      }
      playlistUri = variant;
    }
    throw new IOException("Nested master playlists at " + uri);
  }
}
