/*
 * Turns a resource-id handle into the app name for share text, and falls back to the label loaded
 * through the package manager when the handle is 0 or below.
 */
package net.mivorio.dev260045.app406940;

import android.content.Context;

/**
 * The app's name for the share text: the screens keep the label's resource id as a handle and
 * ask for the name with it.
 */
public final class AppDefaults
{
    private AppDefaults() {
    }

    // The string resource of the application's label, or 0 when the label is not a resource.
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    // The string behind the handle, or the application's label when the handle is no resource.
    public static String getAppName(Context context, int handle) {
        // Any handle of 0 or below skips getString, which would throw for an id that names no
        // resource; only a positive id is looked up directly.
        if (handle > 0) {
            return context.getString(handle);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
