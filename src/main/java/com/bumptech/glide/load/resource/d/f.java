/*
 * Drives frame-by-frame playback of an animated GIF. Each step advances the shared decoder and
 * issues a request through the prepared request builder. That request's target keeps the decoded
 * bitmap and posts itself to a main-looper handler at the time the frame's delay ends. When the
 * message arrives, the new frame becomes current, the listener gets its index, the previous
 * frame's request is cleared by a later message, and the next frame is requested. Flags d
 * (running), e (a load outstanding) and h (cleared) gate this loop so at most one frame load is
 * pending: a() starts it, b() stops it after the pending frame arrives, and c() stops it and
 * releases the current frame.
 */
package com.bumptech.glide.load.resource.d;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.Glide;
import com.bumptech.glide.h_2;
import com.bumptech.glide.load.b.c_2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * A class for loading successive frames for an animated GIF.
 */
class f {

    /**
     * A key whose equality is that of a random UUID, so that every instance is distinct.
     */
    static class d implements com.bumptech.glide.load.c_2 {
        /**
         * Random identity of this key; equals and hashCode use only this value, so two keys match
         * only when built from the same UUID.
         */
        private final UUID b;

        public d() {
            this(UUID.randomUUID());
        }

        d(UUID uuid) {
            this.b = uuid;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof d) {
                d other = (d) o;
                return other.b.equals(b);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return b.hashCode();
        }

        @Override
        public void a(MessageDigest digest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    /**
     * Main-looper handler, built with callback c unless one is passed in; it receives both
     * frame-ready and clear messages.
     */
    private final Handler c;
    private final com.bumptech.glide.b.a_2 b;
    private final b_2 a;

    /**
     * Frame request builder whose model is the decoder itself; a() replaces it with a transformed
     * copy.
     */
    private h_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> f_3;

    /**
     * Frame currently shown; null before the first delivery and after c().
     */
    private a_2 g;

    /**
     * d means playback is running; e means a frame request is outstanding, so e() will not start a
     * second; h means cleared, so late frames are discarded.
     */
    private boolean d = false;
    private boolean e = false;
    private boolean h;

    public interface b_2 {
        public void b(int frameIndex);
    }

    public f(Context context, b_2 listener, com.bumptech.glide.b.a_2 gifDecoder, int width,
            int height) {
        // Builds the request builder from the context's bitmap pool; the null handler makes the
        // other constructor create a main-looper handler.
        this(listener, gifDecoder, null, a(context, gifDecoder, width, height,
                Glide.get(context).getBitmapPool()));
    }

    f(b_2 listener, com.bumptech.glide.b.a_2 gifDecoder, Handler handler,
                h_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> requestBuilder) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), new c());
        }

        this.a = listener;
        this.b = gifDecoder;
        this.c = handler;
        this.f_3 = requestBuilder;
    }

    /**
     * Rejects null, then swaps in a builder carrying the transformation, which frame requests
     * issued after this call are built from.
     */
    public void a(com.bumptech.glide.load.g<Bitmap> frameTransformation) {
        if (frameTransformation == null) {
            throw new NullPointerException("Transformation must not be null");
        }
        f_3 = f_3.b(frameTransformation);
    }

    /**
     * Does nothing while already running; resets h so a loader stopped by c() can play again, then
     * requests the next frame.
     */
    public void a() {
        if (d) {
            return;
        }
        d = true;
        h = false;
        e();
    }

    public void b() {
        d = false;
    }

    /**
     * h makes any frame still in flight get cleared on arrival instead of being shown.
     */
    public void c() {
        b();
        if (g != null) {
            Glide.clear(g);
            g = null;
        }
        h = true;
    }

    /**
     * Null until a frame has been delivered and again after c().
     */
    public Bitmap d() {
        return g != null ? g.a() : null;
    }

    private void e() {
        if (!d || e) {
            return;
        }
        e = true;
        // Advance the decoder, then request the new frame to be delivered once its delay has passed.
        b.e();
        // For example, uptime 10000 ms and a delay of 100 ms from b.f() gives delivery at 10100.
        long targetTime = SystemClock.uptimeMillis() + b.f();

        a_2 target = new a_2(c, b.h(), targetTime);
        // Every request gets a new d key, which equals no other key; the target carries the
        // handler, the index from b.h() and the delivery time.
        f_3.b(new d()).b(target);
    }

    /**
     * Runs on the handler thread once the frame's time has come.
     */
    void a(a_2 frame) {
        if (h) {
            // 2: clear the frame's request
            c.obtainMessage(2, frame).sendToTarget();
            return;
        }
        // The previous frame is released by a later clear message, only after the new frame is
        // installed and the listener told.
        a_2 previous = g;
        g = frame;
        a.b(frame.c);
        if (previous != null) {
            c.obtainMessage(2, previous).sendToTarget();
        }
        // Clearing e lets e() request the next frame; if playback was stopped by b(), e() returns
        // without one.
        e = false;
        e();
    }

    /**
     * Hands loaded frames over on the handler's thread and clears requests that are no longer needed.
     */
    private class c implements Handler.Callback {
        public static final int a = 1;
        public static final int b = 2;

        @Override
        public boolean handleMessage(Message msg) {
            // Frame-ready messages are consumed and return true; clear messages fall through and
            // return false.
            if (msg.what == a) {
                a_2 target = (a_2) msg.obj;
                f.this.a(target);
                return true;
            } else if (msg.what == b) {
                Glide.clear((a_2) msg.obj);
            }
            return false;
        }
    }

    /**
     * Target for one frame; its delivery time is in uptime milliseconds, the clock
     * sendMessageAtTime uses.
     */
    static class a_2 extends com.bumptech.glide.g.b.j<Bitmap> {
        private final Handler b;
        private final int c;
        private final long d;
        private Bitmap e;

        public a_2(Handler handler, int index, long targetTime) {
            this.b = handler;
            this.c = index;
            this.d = targetTime;
        }

        public Bitmap a() {
            return e;
        }

        @Override
        public void a(Bitmap resource, com.bumptech.glide.g.a.c<? super Bitmap> glideAnimation) {
            this.e = resource;
            // 1: frame loaded
            Message msg = b.obtainMessage(1, this);
            b.sendMessageAtTime(msg, d);
        }
    }

    /**
     * Loads frames from the decoder model through loader g and decoder h as bitmaps of the given
     * width and height, with the resource encoder from b_2.b().
     */
    private static h_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> a(Context context,
            com.bumptech.glide.b.a_2 gifDecoder, int width, int height, com.bumptech.glide.load.b.a.c bitmapPool) {
        h frameDecoder = new h(bitmapPool);
        g modelLoader = new g();
        com.bumptech.glide.load.b_2 encoder = com.bumptech.glide.load.resource.b_2.b();
        return Glide.with(context)
                .a(modelLoader, com.bumptech.glide.b.a_2.class)
                .a(gifDecoder)
                .a(Bitmap.class)
                .b(encoder)
                .f(frameDecoder)
                .b(true)
                .b(c_2.NONE)
                .b(width, height);
    }

}
