package com.privotec.ttplugins.tt_plugins_crosspromotion;

/**
 * Where the single interstitial stands: none, requested, held by the SDK, or on screen.
 */
public enum CrossPromotionStatus {
    NotCached,
    Caching,
    Cached,
    Showing
}
