package com.privotec.ttplugins.tt_plugins_native_campaign.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privotec.ttplugins.tt_plugins_native_campaign.TTPNativeCampaignDelegate;

/**
 * Relays each native campaign callback as a local broadcast whose action and "message" extra both
 * carry the event name; receivers match on these strings, so renaming one breaks them.
 */
public class TTPAndroidNativeCampaignDelegate implements TTPNativeCampaignDelegate {
    private static final String TAG = TTPAndroidNativeCampaignDelegate.class.getSimpleName();

    private Context mContext;

    public TTPAndroidNativeCampaignDelegate(Context context) {
        mContext = context;
    }

    @Override
    public void onIsReady() {
        Log.d(TAG, "onIsReady");
        sendMessage("onNativeCampaignReady", "onNativeCampaignReady");
    }

    @Override
    public void onRequestHide() {
        Log.d(TAG, "onRequestHide");
        sendMessage("onNativeCampaignRequestHide", "onNativeCampaignRequestHide");
    }

    @Override
    public void onRequestShow() {
        Log.d(TAG, "onRequestShow");
        sendMessage("onNativeCampaignRequestShow", "onNativeCampaignRequestShow");
    }

    void sendMessage(String action, String message) {
        Intent intent = new Intent(action);
        intent.putExtra("message", message);
        // Delivered only to receivers registered with LocalBroadcastManager in this app process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
