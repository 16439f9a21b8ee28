/*
 * Keeps a static online flag that follows the active network's connected state. On each broadcast
 * it posts ConnectionResumed or ConnectionPaused, but only when that flag flips.
 */
package manage.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import manage.message.MessageHandlerManager;

/**
 * Tracks whether the device is online and announces changes as "ConnectionResumed" or
 * "ConnectionPaused" messages.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * False until refreshConnection first runs.
     */
    public static boolean isOnline;

    public static void refreshConnection(Context c) {
        NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        isOnline = info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context c, Intent i) {
        // Kept before the refresh so that repeated broadcasts with no change send nothing.
        boolean wasOnline = isOnline;
        refreshConnection(c);
        if (wasOnline != isOnline) {
            MessageHandlerManager.sharedManager().sendMessage(isOnline ? "ConnectionResumed" : "ConnectionPaused", null, this);
        }
    }
}
