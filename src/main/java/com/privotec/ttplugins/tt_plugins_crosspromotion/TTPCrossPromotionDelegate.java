package com.privotec.ttplugins.tt_plugins_crosspromotion;

/**
 * Receives the cross-promotion events: an interstitial loaded or failed to load, shown or failed to
 * show, closed or clicked.
 */
public interface TTPCrossPromotionDelegate {
    void onLoaded();

    void onFailedLoading(String errorMessage);

    void onShown();

    void onShowFailed(String errorMessage);

    void onClosed();

    void onClicked();
}
