/*
 * Reads a whole stream into memory, parses the GIF header with a pooled parser and decodes the
 * first frame with a pooled decoder. The data, header and first frame are then wrapped in a
 * drawable resource. Parsers and decoders come from two static pools shared by every instance
 * built with the public constructors; each is reset when returned and reused by later decodes. A
 * header with no frames or a nonzero status, or a missing first frame, gives null instead of a
 * resource.
 */
package com.bumptech.glide.load.resource.d;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.e_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

/**
 * Decodes animated GIF data read from an {@link InputStream} into a {@link d} resource.
 */
public class i implements com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.d.b_2> {
    private static final String a = "GifResourceDecoder";

    /**
     * Shared pools used by both public constructors.
     */
    private static final b_2 b = new b_2();
    private static final a_2 c = new a_2();

    private final Context d;
    private final com.bumptech.glide.load.b.a.c f;
    private final b_2 e;
    private final a_2 g;
    private final com.bumptech.glide.load.resource.d.a_2 h;

    public i(Context context) {
        this(context, Glide.get(context).getBitmapPool());
    }

    public i(Context context, com.bumptech.glide.load.b.a.c bitmapPool) {
        this(context, bitmapPool, b, c);
    }

    i(Context context, com.bumptech.glide.load.b.a.c bitmapPool, b_2 parserPool,
                       a_2 decoderPool) {
        this.d = context;
        this.f = bitmapPool;
        this.g = decoderPool;
        // Bitmap provider over the pool; it is handed to decoders the pool has to create.
        this.h = new com.bumptech.glide.load.resource.d.a_2(bitmapPool);
        this.e = parserPool;
    }

    @Override
    public d a(InputStream source, int width, int height) {
        byte[] data = a(source);
        // The finally block returns parser and decoder to their pools even when decoding throws,
        // which also resets them.
        com.bumptech.glide.b.d parser = e.a(data);
        com.bumptech.glide.b.a_2 decoder = g.a(h);
        try {
            return a(data, width, height, parser, decoder);
        } finally {
            e.a(parser);
            g.a(decoder);
        }
    }

    private d a(byte[] data, int width, int height, com.bumptech.glide.b.d parser,
                                              com.bumptech.glide.b.a_2 decoder) {
        com.bumptech.glide.b.c header = parser.b();
        // Null when the header reports zero or fewer frames or a nonzero status.
        if (header.c() <= 0 || header.d() != 0) {
            return null;
        }

        Bitmap firstFrame = a(decoder, header, data);
        if (firstFrame == null) {
            return null;
        }

        e_2<Bitmap> unitTransformation = e_2.b();
        com.bumptech.glide.load.resource.d.b_2 gifDrawable = new com.bumptech.glide.load.resource.d.b_2(d, h, f,
                unitTransformation, width, height, header, data, firstFrame);
        return new d(gifDrawable);
    }

    /**
     * Binds header and data to the decoder and advances to the first frame; the returned bitmap
     * may be null.
     */
    private Bitmap a(com.bumptech.glide.b.a_2 decoder, com.bumptech.glide.b.c header, byte[] data) {
        decoder.a(header, data);
        decoder.e();
        return decoder.k();
    }

    @Override
    public String a() {
        return "";
    }

    /**
     * Copies the stream in 16 KB chunks. A read error is logged and the bytes read so far are
     * returned, so a failing stream yields partial or empty data rather than an exception.
     */
    private static byte[] a(InputStream is) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384);
        byte[] buffer = new byte[16384];
        try {
            int n;
            while ((n = is.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, n);
            }
            byteArrayOutputStream.flush();
        } catch (IOException e) {
            Log.w(a, "Error reading data from stream", e);
        }
        return byteArrayOutputStream.toByteArray();
    }

    static class b_2 {
        /**
         * Both methods synchronize on the pool object, so decodes on several threads can share it.
         */
        private final Queue<com.bumptech.glide.b.d> a = com.bumptech.glide.i.i.a(0);

        public synchronized com.bumptech.glide.b.d a(byte[] data) {
            com.bumptech.glide.b.d parser = a.poll();
            if (parser == null) {
                parser = new com.bumptech.glide.b.d();
            }

            // A reused or new parser is bound to this data before use.
            return parser.a(data);
        }

        public synchronized void a(com.bumptech.glide.b.d parser) {
            parser.a();
            a.offer(parser);
        }
    }

    static class a_2 {
        private final Queue<com.bumptech.glide.b.a_2> a = com.bumptech.glide.i.i.a(0);

        /**
         * A pooled decoder keeps the provider it was built with; the argument is used only when a
         * new one is created.
         */
        public synchronized com.bumptech.glide.b.a_2 a(com.bumptech.glide.b.a_2.a_3 provider) {
            com.bumptech.glide.b.a_2 decoder = a.poll();
            if (decoder == null) {
                decoder = new com.bumptech.glide.b.a_2(provider);
            }
            return decoder;
        }

        public synchronized void a(com.bumptech.glide.b.a_2 decoder) {
            // The decoder is reset with l() before it is queued for reuse.
            decoder.l();
            a.offer(decoder);
        }
    }
}
