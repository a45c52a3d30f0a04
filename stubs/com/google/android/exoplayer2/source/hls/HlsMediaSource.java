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
 * With #EXT-X-KEY:METHOD=AES-128 the first segment is fetched and decrypted with the content key
 * (this app's own argument, used instead of the key URI): AES-128-CBC under the 16 bytes of
 * md5(content key), IV from the tag or the media sequence number, as the replacement server
 * encrypts. A segment that does not decrypt to transport-stream packets fails the load, as a wrong
 * key does in a real player. Nothing is rendered.
 */
public final class HlsMediaSource implements MediaSource {

  private final Uri uri;
  private final String contentKey;
  private final DataSource.Factory dataSourceFactory;

  /**
   * The handler and listener are ignored, so no load event ever reaches them. ExoPlayer reports
   * loads and load errors through them.
   */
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
      String keyLine = null;
      long sequence = 0;
      Uri firstSegment = null;
      try {
        for (String line; (line = reader.readLine()) != null; ) {
          line = line.trim();
          if (line.startsWith("#EXT-X-KEY:")) {
            keyLine = line;
          } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
            sequence = Long.parseLong(line.substring(22).trim());
          } else if (firstSegment == null && segments > 0 && !line.isEmpty() && !line.startsWith("#")) {
            firstSegment = Uri.parse(java.net.URI.create(playlistUri.toString()).resolve(line).toString());
          }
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
        // Only the first segment of the media playlist is ever fetched and decrypted, and only
        // under the last key tag read. ExoPlayer loads every segment it plays, each under the key
        // tag before it.
        if (keyLine != null && keyLine.contains("METHOD=AES-128") && firstSegment != null) {
          checkKey(firstSegment, keyLine, sequence);
        }
        return (long) (seconds * 1000);
      }
      playlistUri = variant;
    }
    throw new IOException("Nested master playlists at " + uri);
  }

  private void checkKey(Uri segment, String keyLine, long sequence) throws IOException {
    if (contentKey == null || contentKey.isEmpty()) {
      throw new IOException("No content key for the AES-128 segments of " + uri);
    }
    byte[] iv = new byte[16];
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("IV=0[xX]([0-9a-fA-F]{1,32})").matcher(keyLine);
    if (m.find()) {
      String hex = m.group(1);
      for (int i = 0; i < hex.length(); i++) {
        int b = 15 - (hex.length() - 1 - i) / 2;
        iv[b] |= Character.digit(hex.charAt(i), 16) << (((hex.length() - 1 - i) % 2) * 4);
      }
    } else {
      for (int i = 0; i < 8; i++) {
        iv[15 - i] = (byte) (sequence >>> (8 * i));
      }
    }
    java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
    java.io.InputStream in = dataSourceFactory.createDataSource().open(segment);
    try {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        data.write(buffer, 0, n);
      }
    } finally {
      in.close();
    }
    byte[] plain;
    try {
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(
          java.security.MessageDigest.getInstance("MD5").digest(contentKey.getBytes("UTF-8")), "AES"),
          new javax.crypto.spec.IvParameterSpec(iv));
      plain = cipher.doFinal(data.toByteArray());
    } catch (java.security.GeneralSecurityException e) {
      throw new IOException("Segment does not decrypt with the content key: " + segment, e);
    }
    if (plain.length == 0 || plain[0] != 0x47) {
      throw new IOException("Segment does not decrypt with the content key: " + segment);
    }
  }
}
