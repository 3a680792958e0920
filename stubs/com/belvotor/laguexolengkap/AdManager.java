/*
 * STAND-IN for the ad service, which is not rebuilt here: it loads no ads and leaves the ad area
 * empty, so that the screen's own code runs as it would with no ad to show.
 */
package com.belvotor.laguexolengkap;

import android.content.Context;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Context context, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
