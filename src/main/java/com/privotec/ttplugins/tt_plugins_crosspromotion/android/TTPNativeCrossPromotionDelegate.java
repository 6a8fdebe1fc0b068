/*
 * Turns each cross-promotion callback into a broadcast through LocalBroadcastManager. Receivers
 * registered there for these action names learn of load, show, close and click outcomes. Every
 * callback logs its name and calls sendMessage, passing the same string as action and message.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privotec.ttplugins.tt_plugins_crosspromotion.TTPCrossPromotionDelegate;

public class TTPNativeCrossPromotionDelegate implements TTPCrossPromotionDelegate {
    private static final String TAG = TTPNativeCrossPromotionDelegate.class.getSimpleName();

    /**
     * Used only to get the LocalBroadcastManager that sends each broadcast.
     */
    private Context mContext;

    public TTPNativeCrossPromotionDelegate(Context context) {
        mContext = context;
    }

    @Override
    public void onLoaded() {
        Log.d(TAG, "onLoaded");
        sendMessage("onCrossPromotionLoaded", "onCrossPromotionLoaded");
    }

    @Override
    public void onFailedLoading(String errorMessage) {
        Log.d(TAG, "onFailedLoading");
        // The errorMessage is not included, so receivers see only that loading failed.
        sendMessage("onCrossPromotionFailedLoading", "onCrossPromotionFailedLoading");
    }

    @Override
    public void onShown() {
        Log.d(TAG, "onShown");
        sendMessage("onCrossPromotionShown", "onCrossPromotionShown");
    }

    @Override
    public void onShowFailed(String errorMessage) {
        Log.d(TAG, "onShowFailed");
        sendMessage("onCrossPromotionShowFailed", "onCrossPromotionShowFailed");
    }

    @Override
    public void onClosed() {
        Log.d(TAG, "onClosed");
        sendMessage("onCrossPromotionClosed", "onCrossPromotionClosed");
    }

    @Override
    public void onClicked() {
        Log.d(TAG, "onClicked");
        sendMessage("onCrossPromotionClicked", "onCrossPromotionClicked");
    }


    /**
     * Receivers match on the action; the "message" extra repeats it, so a receiver can read either
     * one.
     */
    void sendMessage(String action, String message) {

        Intent intent = new Intent(action);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
