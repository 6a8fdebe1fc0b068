/* Stand-in for the Chartboost SDK (an ad service, served by no registry here): a plain stand-in that lets the project run. */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/** The SDK's callbacks, no-op by default. */
public abstract class ChartboostDelegate {
    public void didInitialize() {
    }

    public void didCacheInterstitial(String location) {
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }

    public void willDisplayInterstitial(String location) {
    }

    public void didDisplayInterstitial(String location) {
    }

    public void didDismissInterstitial(String location) {
    }

    public void didCloseInterstitial(String location) {
    }

    public void didClickInterstitial(String location) {
    }
}
