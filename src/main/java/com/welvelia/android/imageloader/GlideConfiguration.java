/*
 * Configures Glide as a module: it leaves the builder options untouched and registers an
 * OkHttp-backed loader for GlideUrl to InputStream. Network images are therefore fetched by an
 * OkHttpClient with a 20-second read timeout.
 */
package com.welvelia.android.imageloader;

import android.content.Context;

import okhttp3.OkHttpClient;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpGlideModule;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class GlideConfiguration extends OkHttpGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide registry) {
        // Only the read timeout is set; the other client settings stay at OkHttp's defaults.
        registry.register(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class,
                new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(
                        new OkHttpClient.Builder()
                                .readTimeout(20L, TimeUnit.SECONDS)
                                .build()));
    }
}
