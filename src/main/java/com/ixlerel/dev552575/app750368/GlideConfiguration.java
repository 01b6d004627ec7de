package com.ixlerel.dev552575.app750368;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * A configuration for Glide.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * Bitmaps are decoded with alpha and 8 bits per channel, four bytes per pixel.
     */
    @Override
    public final void a(GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
