/*
 * Configures Glide's global builder so decoded bitmaps prefer ARGB_8888; no components are
 * registered.
 */
package net.mivorio.dev260045.app406940;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/*
 * Makes Glide decode bitmaps as ARGB_8888.
 */
public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // ARGB_8888 stores four bytes per pixel, keeping alpha and full colour depth.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }
}
