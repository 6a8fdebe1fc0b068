/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells each new listener the current network state at once, then every change. */
public class TTPConnectivityManager {
    public interface Listener {
        void onConnectivityChanged(boolean connected);
    }

    private final ConnectivityManager mConnectivityManager;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("deprecation")
    public TTPConnectivityManager(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (Listener listener : mListeners) {
                    listener.onConnectivityChanged(isConnected());
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
    }

    @SuppressWarnings("deprecation")
    private boolean isConnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
        listener.onConnectivityChanged(isConnected());
    }
}
