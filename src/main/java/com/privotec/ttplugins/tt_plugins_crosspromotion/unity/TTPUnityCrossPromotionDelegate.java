/*
 * Turns each cross-promotion event into a Unity message through the messenger given at
 * construction: every callback logs its own name, then hands a fixed message name to one helper
 * that sends it with an empty JSON body. The Unity message names start with an upper-case "On",
 * unlike the lower-case broadcast actions used elsewhere, and tests match these exact strings,
 * e.g. "OnCrossPromotionLoaded {}".
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion.unity;

import android.util.Log;

import com.privotec.ttplugins.tt_plugins_crosspromotion.TTPCrossPromotionDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONObject;

/**
 * Forwards cross-promotion callbacks to Unity as named messages. Every payload is an empty JSON
 * object, sent as "{}"; error messages are not included.
 */
public class TTPUnityCrossPromotionDelegate implements TTPCrossPromotionDelegate {

    private static final String TAG = "TTPUnityCrossPromotionDelegate";

    /**
     * Set once and used by every callback with no null check, so the messenger must be non-null
     * before the first event arrives.
     */
    private TTPUnityMessenger mUnityMessenger;

    public TTPUnityCrossPromotionDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void onLoaded() {
        Log.d(TAG, "onLoaded");
        sendMessage("OnCrossPromotionLoaded");
    }

    @Override
    public void onFailedLoading(String errorMessage) {
        Log.d(TAG, "onFailedLoading");
        sendMessage("OnCrossPromotionFailedLoading");
    }

    @Override
    public void onShown() {
        Log.d(TAG, "onShown");
        sendMessage("OnCrossPromotionShown");
    }

    @Override
    public void onShowFailed(String errorMessage) {
        Log.d(TAG, "onShowFailed");
        sendMessage("OnCrossPromotionShowFailed");
    }

    @Override
    public void onClosed() {
        Log.d(TAG, "onClosed");
        sendMessage("OnCrossPromotionClosed");
    }

    @Override
    public void onClicked() {
        Log.d(TAG, "onClicked");
        sendMessage("OnCrossPromotionClicked");
    }

    /**
     * A new JSONObject is built on each call and serialized to "{}", so every message carries the
     * same empty data whatever the event.
     */
    private void sendMessage(String message) {
        JSONObject data = new JSONObject();

        mUnityMessenger.unitySendMessage(message, data.toString());
    }
}
