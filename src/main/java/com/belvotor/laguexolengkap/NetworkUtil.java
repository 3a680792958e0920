/*
 * Answers whether a network connection is up, and whether that connection is Wi-Fi, from the
 * active NetworkInfo of an application context found through reflection.
 */
package com.belvotor.laguexolengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no Context: it asks the running application's.
 */
final class NetworkUtil {

    private NetworkUtil() {
    }

    static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        try {
            // The application is reached through ActivityThread.currentApplication() by
            // reflection; if that lookup fails, null is returned and both checks report false.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
