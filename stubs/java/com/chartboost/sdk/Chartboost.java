/* Stand-in for the Chartboost SDK (an ad service, served by no registry here): a plain stand-in that lets the project run. */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;

import java.util.HashSet;
import java.util.Set;

/**
 * Posts the delegate's callbacks on the main looper: didInitialize after start, didCacheInterstitial
 * after a cache request, didDisplayInterstitial on show, didDismissInterstitial on a back press
 * while an ad shows.
 */
public class Chartboost {
    public enum CBPIDataUseConsent { NO_BEHAVIORAL, YES_BEHAVIORAL }

    private static final Set<String> sCached = new HashSet<>();
    private static ChartboostDelegate sDelegate;
    private static String sShowing;

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        sCached.clear();
        sShowing = null;
        post(() -> sDelegate.didInitialize());
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setAutoCacheAds(boolean autoCache) {
    }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
    }

    public static boolean hasInterstitial(String location) {
        return sCached.contains(location);
    }

    public static void cacheInterstitial(String location) {
        post(() -> {
            sCached.add(location);
            sDelegate.didCacheInterstitial(location);
        });
    }

    public static void showInterstitial(String location) {
        if (sCached.remove(location)) {
            sShowing = location;
            post(() -> sDelegate.didDisplayInterstitial(location));
        }
    }

    /** @return true when an ad was showing: it is dismissed. */
    public static boolean onBackPressed() {
        String location = sShowing;
        if (location == null) {
            return false;
        }
        sShowing = null;
        post(() -> sDelegate.didDismissInterstitial(location));
        return true;
    }
}
