package com.bumptech.glide.load.c.b;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.c.l;
import com.bumptech.glide.load.c.m;

import java.io.File;
import java.io.InputStream;

/**
 * A model loader that turns {@link java.io.File} models into {@link java.io.InputStream} data by way of a
 * {@link android.net.Uri} loader.
 */
public class e extends com.bumptech.glide.load.c.b_2<InputStream> implements f<File> {
    /**
     * A factory for {@link e}.
     */
    public static class a_2 implements m<File, InputStream> {

        /**
         * Builds the loader around the factory's registered Uri-to-InputStream loader, so File
         * models go through whatever Uri loader is registered.
         */
        @Override
        public l<File, InputStream> a(Context context, com.bumptech.glide.load.c.c multiFactory) {
            return new e(multiFactory.b(Uri.class, InputStream.class));
        }

        /**
         * This factory holds no state, so there is nothing to release on teardown.
         */
        @Override
        public void a() {
            // Do nothing.
        }
    }

    /**
     * Creates a loader that uses the application's default {@link android.net.Uri} stream loader.
     *
     * @param context An application context.
     */
    public e(Context context) {
        // Takes the Uri stream loader from Glide's registry for this context.
        this(Glide.buildStreamModelLoader(Uri.class, context));
    }

    /**
     * Creates a loader that uses the given {@link android.net.Uri} loader.
     *
     * @param streamLoader The loader to use.
     */
    public e(l<Uri, InputStream> streamLoader) {
        super(streamLoader);
    }
}
