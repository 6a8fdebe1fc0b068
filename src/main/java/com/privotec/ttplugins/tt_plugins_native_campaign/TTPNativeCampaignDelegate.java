package com.privotec.ttplugins.tt_plugins_native_campaign;

/**
 * Tells the app that a video is ready, that it should show one it asked for earlier, or that it
 * should hide the one it shows.
 */
public interface TTPNativeCampaignDelegate {
    void onIsReady();

    void onRequestHide();

    void onRequestShow();
}
