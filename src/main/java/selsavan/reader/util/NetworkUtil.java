/*
 * Answers connectivity questions: the three connected checks all read the active network from
 * ConnectivityManager, and the mobile check defers to SystemInfo.
 */
package selsavan.reader.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state, from the connectivity service. */
public class NetworkUtil {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    public static boolean isMobileNetwork(Context context) {
        return SystemInfo.getNetworkType(context) == SystemInfo.NETWORK_MOBILE;
    }
}
