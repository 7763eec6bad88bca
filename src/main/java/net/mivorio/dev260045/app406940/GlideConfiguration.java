package net.mivorio.dev260045.app406940;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/*
 * Makes Glide decode bitmaps as ARGB_8888.
 */
public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder)
    {
        // Decode with ARGB_8888, four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
