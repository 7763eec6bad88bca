/*
 * Static ad hooks the screens may call at any time: loadContentAd never loads anything and only
 * hides the container it is given, and onActivityRestart does nothing, so neither call changes
 * what a screen does.
 */
package net.mivorio.dev260045.app406940;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service's client: it loads no ad and talks to no network. The screens call
 * it where the real client would fill their ad container.
 */
public final class AdHelper
{
    private AdHelper() {
    }

    // Would load an ad into the container (which may be null); the stand-in hides it.
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    // Would let the ad client know a screen came back from the background.
    public static void onActivityRestart() {
    }
}
