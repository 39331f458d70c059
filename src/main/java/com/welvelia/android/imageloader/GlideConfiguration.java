package com.welvelia.android.imageloader;

import android.content.Context;

import okhttp3.OkHttpClient;

import com.bumptech.glide.g_2;
import com.bumptech.glide.h_2;
import com.bumptech.glide.integration.okhttp3.OkHttpGlideModule;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Sends image loads through an OkHttp-based loader.
 */
public class GlideConfiguration extends OkHttpGlideModule {

    @Override
    public void a(Context context, h_2 builder) {
    }

    @Override
    public void a(Context context, g_2 registry) {
        // The client is built with a 20 second setting via TimeUnit.SECONDS.
        registry.a(com.bumptech.glide.d.c.d_2.class, InputStream.class,
                new com.bumptech.glide.integration.okhttp3.b_2.a_2(
                        new OkHttpClient.Builder()
                                .b(20L, TimeUnit.SECONDS)
                                .a()));
    }
}
