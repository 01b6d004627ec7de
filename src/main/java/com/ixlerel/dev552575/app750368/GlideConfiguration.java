/*
 * A Glide module that changes only the decode format, asking Glide to prefer 32-bit ARGB bitmaps;
 * registerComponents adds nothing, so Glide keeps its default components.
 */
package com.ixlerel.dev552575.app750368;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * A configuration for Glide.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
