/*
 * Forwards native campaign lifecycle callbacks to Unity by sending a fixed message name for each
 * event through the messenger supplied at construction, with an empty JSON object as the payload.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign.unity;

import android.util.Log;

import com.privotec.ttplugins.tt_plugins_native_campaign.TTPNativeCampaignDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONObject;

public class TTPUnityNativeCampaignDelegate implements TTPNativeCampaignDelegate {

    private static final String TAG = "TTPUnityNativeCampaignDelegate";

    /**
     * Set only by the constructor; all three callbacks send through it.
     */
    private TTPUnityMessenger mUnityMessenger;

    public TTPUnityNativeCampaignDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void onIsReady() {

        Log.d(TAG, "onVideoMgrReady");

        // Nothing is added, so the payload string is always "{}"; the event itself is carried by
        // the message name.
        JSONObject data = new JSONObject();

        mUnityMessenger.unitySendMessage("OnNativeCampaignReady", data.toString());

    }

    @Override
    public void onRequestHide() {

        Log.d(TAG, "onRequestHide");

        JSONObject data = new JSONObject();

        mUnityMessenger.unitySendMessage("OnNativeCampaignRequestHide", data.toString());

    }

    @Override
    public void onRequestShow() {

        Log.d(TAG, "onRequestShow");

        JSONObject data = new JSONObject();

        mUnityMessenger.unitySendMessage("OnNativeCampaignRequestShow", data.toString());

    }

}
