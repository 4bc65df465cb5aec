/*
 * Glide module that makes Glide decode bitmaps preferring ARGB_8888, which keeps alpha and full
 * colour at four bytes per pixel; it registers no extra components.
 */
package com.bravenix.campursari.mp3.populer;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
