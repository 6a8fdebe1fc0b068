/*
 * Serves cross-promotion interstitials through the Chartboost SDK and reports them to the shared
 * popup, analytics and listener services. The constructor reads the app id and signature from the
 * local "crossPromotion" configuration and registers for lifecycle, remote-config, privacy,
 * billing and connectivity events. Chartboost starts right away, or only after onRemoteConfigReady
 * when remote config is enabled. The didInitialize callback marks the SDK ready, and from then on
 * handleCaching requests an ad whenever every gate allows it. mStatus moves from NotCached to
 * Caching, Cached and Showing, and back to NotCached on dismiss or load failure. Each step is
 * fanned out to mListeners.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.privotec.ttplugins.tt_plugins_crosspromotion.android.TTPNativeCrossPromotionDelegate;
import com.privotec.ttplugins.tt_plugins_crosspromotion.unity.TTPUnityCrossPromotionDelegate;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.CrossPromotion;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPCrossPromotionImpl extends ChartboostDelegate implements CrossPromotion, PrivacySettings.Listener, TTPService,
    TTPNoAdsItemPurchased, RemoteConfig.Listener {
    private static final String TAG = TTPCrossPromotionImpl.class.getSimpleName();

    private static final String CROSS_PROMOTION_CONFIG_NAME = "crossPromotion";
    /**
     * Key for the app id, read from both the local and the remote configuration.
     */
    static final String CROSS_PROMOTION_CHARTBOOST_APP_ID = "chartboostId";
    static final String CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE = "chartboostSignature";
    /**
     * Fixed Chartboost location used for every cache, check and show, whatever location the caller
     * passes to show.
     */
    private static final String CROSS_PROMOTION_CHARTBOOST_LOCATION = "sessionStart";
    /**
     * Delay before a retry after a failed load, in milliseconds: 30 * 1000 = 30000, so 30 seconds.
     */
    private static final long CROSS_PROMOTION_CACHING_DELAY = 30 * 1000;

    /**
     * Remote keys this service subscribes to. The remote configuration delivered to
     * onRemoteConfigReady is read for these three keys.
     */
    private static final String[] mRemoteParameters = new String[] {
            TTPCrossPromotionImpl.CROSS_PROMOTION_CHARTBOOST_APP_ID,
            TTPCrossPromotionImpl.CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE,
            "disableAds"
    };

    private static final Set<String> mRemoteParametersSet = new HashSet<>(Arrays.asList(mRemoteParameters));

    /**
     * Starts from the local configuration. onRemoteConfigReady replaces it, together with the
     * signature, when the remote configuration carries either key.
     */
    String chartboostAppId;

    String chartboostAppSignature;

    /**
     * Whether CrossPromotion is enabled.
     */
    boolean mEnabled;

    /**
     * Whether the service is waiting for remote configuration or not.
     */
    boolean mWaitForRemote;

    /**
     * Receivers of load, show, click and close events: one platform delegate plus the internal
     * popup bridge added in the constructor.
     */
    private List<TTPCrossPromotionDelegate> mListeners;
    private Activity mActivity;
    private TTPAppInfo mAppInfo;
    private PrivacySettings mPrivacySettings;
    private Analytics mAnalytics;
    private PopupNotifier mPopupNotifier;
    private PopupMgr mPopupMgr;
    private TTPSessionMgr mSessionMgr;
    private boolean mNoAdsPurchased;
    private boolean mProcessClick;
    /**
     * Set once, by initChartboostLifecycle after didInitialize. Until then handleCaching, onResume
     * and onBackPressed leave Chartboost alone.
     */
    private boolean isChartboostInitialized = false;
    /**
     * Last location given to show, even when show then fails. Analytics events send "NA" while it
     * is null.
     */
    private String mLocation;
    /**
     * Only onConnectivityChanged sets this, so caching cannot start until that listener reports a
     * connection.
     */
    private boolean mConnected;
    private boolean mApplicationInBG;

    /**
     * Cache state. The writes are made under synchronized(this), and handleCaching reads it under
     * the same lock.
     */
    private CrossPromotionStatus mStatus;
    /**
     * Pending retry after a failed load. It is null when no retry is scheduled, and onPaused
     * cancels it.
     */
    private Timer mTimer;

    public TTPCrossPromotionImpl() {
    }

    public TTPCrossPromotionImpl(TTPServiceManager.ServiceMap services, JSONObject configuration) {
        Log.d(TAG, "CrossPromotion start.");
        mEnabled = true;

        mPopupNotifier = services.getService(PopupNotifier.class);
        mSessionMgr = services.getService(TTPSessionMgr.class);
        mAppInfo = services.getService(TTPAppInfo.class);
        mActivity = mAppInfo.getActivity();

        TTPConfiguration ttp = services.getService(TTPConfiguration.class);

        JSONObject crossPromotionConfig = ttp.getConfiguration(CROSS_PROMOTION_CONFIG_NAME);

        chartboostAppId = crossPromotionConfig.optString(CROSS_PROMOTION_CHARTBOOST_APP_ID, null);
        chartboostAppSignature = crossPromotionConfig.optString(CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE, null);

        // Starting state, so the first handleCaching after initialization asks for an ad.
        mStatus = CrossPromotionStatus.NotCached;
        TTPAppLifeCycleMgr appLifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {

            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                super.onResume(sessionState);
                Log.d(TAG, "onResume: isChartboostInitialized=" + isChartboostInitialized);

                // Coming back to the foreground reopens the gate in handleCaching. This call also
                // replaces any retry timer that onPaused cancelled.
                mApplicationInBG = false;
                if (isChartboostInitialized) {
                    handleCaching();
                }
            }

            @Override
            public void onPaused() {
                super.onPaused();
                mApplicationInBG = true;

                // A retry must not fire in the background. Clearing the field also lets the next
                // load failure schedule a fresh timer.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                Log.d(TAG, "onStart");

            }

            @Override
            public void onStop() {
                super.onStop();
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
            }

            @Override
            public boolean onBackPressed() {
                boolean ret;

                // When Chartboost handles the back press (for example by closing a visible
                // interstitial), false is returned and the default handling is skipped.
                if (isChartboostInitialized && Chartboost.onBackPressed()) {
                    ret = false;
                } else {
                    ret = super.onBackPressed();
                }

                return ret;
            }
        });

        mAnalytics = services.getService(Analytics.class);
        RemoteConfig remoteConfig = services.getService(RemoteConfig.class);
        // With remote config enabled, Chartboost start-up is deferred until onRemoteConfigReady
        // clears mWaitForRemote. handleCaching also refuses to cache while it is set.
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            mWaitForRemote = true;
            remoteConfig.addListener(this, mRemoteParametersSet);
        }
        if (!mWaitForRemote) {
            initChartboost();
        }

        mPrivacySettings = services.getService(PrivacySettings.class);
        if (mPrivacySettings != null) {
            mPrivacySettings.addListener(this);
        }

        Billing billing = services.getService(Billing.class);
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this);
            mNoAdsPurchased = billing.isNoAdsItemPurchased();
        } else {
            mNoAdsPurchased = false;
        }

        mPopupMgr = services.getService(PopupMgr.class);

        // The first delegate depends on the host: a messenger-backed delegate when a
        // TTPUnityMessenger service exists, otherwise the native one built on the activity.
        mListeners = new ArrayList<>();
        TTPUnityMessenger unityMessenger = services.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            mListeners.add(new TTPUnityCrossPromotionDelegate(unityMessenger));
        } else {
            mListeners.add(new TTPNativeCrossPromotionDelegate(mActivity));
        }

        // Internal delegate that ties the ad's lifetime to the popup services. A shown ad reports
        // onShow and asks for PAUSE, a close reports onClose and asks for RESUME, and a failed
        // show reports onShowFailed.
        mListeners.add(new TTPCrossPromotionDelegate() {

            @Override
            public void onShown() {

                if (mPopupMgr != null) { mPopupMgr.onShow(TTPsourceType.TTP_INTERSTITIAL, mLocation, "admob-unknown"); }

                if (mPopupNotifier != null) {
                    mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, TTPCrossPromotionImpl.this.getClass().getSimpleName());
                }
            }

            @Override
            public void onShowFailed(String errorMessage) {
                if (mPopupMgr != null) { mPopupMgr.onShowFailed(TTPsourceType.TTP_INTERSTITIAL); }
            }

            @Override
            public void onClicked() {

            }

            @Override
            public void onClosed() {
                if (mPopupMgr != null) { mPopupMgr.onClose(TTPsourceType.TTP_INTERSTITIAL); }

                if (mPopupNotifier != null) {
                    mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, TTPCrossPromotionImpl.this.getClass().getSimpleName());
                }
            }

            @Override
            public void onLoaded() {

            }

            @Override
            public void onFailedLoading(String errorMessage) {

            }
        });

            mApplicationInBG = false;
            // Allows the first click to be processed. didDisplayInterstitial sets it again for
            // each later display.
            mProcessClick = true;

        TTPConnectivityManager connectivityMgr = services.getService(TTPConnectivityManager.class);
        // Every connectivity change re-runs the caching gate, so an ad is requested as soon as a
        // connection appears while the status is NotCached.
        connectivityMgr.addListener(new TTPConnectivityManager.Listener() {
            @Override
            public void onConnectivityChanged(boolean connected) {
                mConnected = connected;
                Log.d(TAG, "onConnectivityChanged:: connected - " + connected);
                handleCaching();
            }
        });
    }

    /**
     * Needs both keys. Without them Chartboost is never started, didInitialize never arrives and
     * no ad is ever cached. The delegate and the consent are set before startWithAppId so that SDK
     * callbacks and consent are in place from the start.
     */
    protected void initChartboost() {
        Log.d(TAG, "initChartboost: appId=" + chartboostAppId + " appSignatureSet=" + !TextUtils.isEmpty(chartboostAppSignature));

        if (TextUtils.isEmpty(chartboostAppId) || TextUtils.isEmpty(chartboostAppSignature)) {
            Log.d(TAG, "initChartboost: not initialized: key is empty");
            return;
        }

        Chartboost.setDelegate(this);
        setConsent();

        Chartboost.startWithAppId(mActivity, chartboostAppId, chartboostAppSignature);
        Chartboost.setLoggingLevel(CBLogging.Level.ALL);
    }

    /**
     * Forwards the current consent to the shared consent helper. Nothing is sent while consent is
     * still UNKNOWN or under CCPA, and onConsentUpdate calls this again when consent changes.
     */
    private void setConsent() {
        Log.d(TAG, "setConsent: ");
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "setConsent - no consent yet.");
            return;
        }

        if (mPrivacySettings != null && mPrivacySettings.isCcpaJurisdiction()) {
            Log.d(TAG, "setConsent: ccpa jurisdiction, not needed to set consent");
            return;
        }

        // Derived flags. NE gives gotConsent=true and isInEU=false. PA gives gotConsent=true and
        // isInEU=true. UA gives underAge=true and isInEU=true. With no privacy settings,
        // gotConsent=true, underAge=false, isInEU=false and the version is null.
        boolean underAge = mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UA;
        boolean gotConsent = mPrivacySettings == null ||
                mPrivacySettings.getConsent() == ConsentType.NE ||
                mPrivacySettings.getConsent() == ConsentType.PA;
        String policyVersion = mPrivacySettings != null ? mPrivacySettings.getVersion() : null;
        boolean isInEU = mPrivacySettings != null &&
                mPrivacySettings.getConsent() != ConsentType.NE;

        // The activity is taken fresh from mAppInfo rather than from the mActivity captured in the
        // constructor.
        TTPForwardConsentCrossPromotion.sharedInstance().setConsent(mAppInfo.getActivity(), gotConsent,
            underAge, policyVersion, isInEU, mAnalytics);
    }

    /**
     * Runs once after the SDK reports initialization, then immediately tries the first cache
     * request.
     */
    private void initChartboostLifecycle() {
        Log.d(TAG, "initChartboostLifecycle: ");

        isChartboostInitialized = true;
        handleCaching();
    }

    @SuppressWarnings("deprecation")
    private void cacheAd() {
        Log.d(TAG, "cacheAd: ");
        // Status is set before the key check, so even the early return below leaves it Caching
        // instead of NotCached.
        mStatus = CrossPromotionStatus.Caching;
        if (TextUtils.isEmpty(chartboostAppId) || TextUtils.isEmpty(chartboostAppSignature)) {
            Log.d(TAG, "cacheAd: Missing chartboost appId or signature - ad will not load");
            return;
        }

        // When the SDK already holds an ad for the location, no request is made and the status
        // jumps straight to Cached without a didCacheInterstitial callback.
        if (!Chartboost.hasInterstitial(CROSS_PROMOTION_CHARTBOOST_LOCATION)) {
            Log.d(TAG, "cacheAd: caching...");
            Chartboost.cacheInterstitial(CROSS_PROMOTION_CHARTBOOST_LOCATION);
            // Turns off the SDK's automatic re-caching, so new requests come only from
            // handleCaching after a dismiss or a failure.
            Chartboost.setAutoCacheAds(false);

            logAnalytics("Cross Promotion Ad Request");
        }
        else
        {
            Log.d(TAG, "cacheAd: chartboost already has cached");
            mStatus = CrossPromotionStatus.Cached;
        }
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("0.0.0.0.74");
    }

    /**
     * Returns true only when an interstitial was handed to Chartboost to display. The display
     * itself is confirmed later through didDisplayInterstitial and ends with
     * didDismissInterstitial.
     */
    @Override
    public boolean show(String location) {
        Log.d(TAG, "show: " + location);
        TTPBreadCrumbs.writeBreadCrumb("TTPCrossPromotionImpl::show location:" + location);
        mLocation = location;
        if (!isReady()) {
            Log.d(TAG, "show: chartboost is not ready");
            return false;
        }

        // The popup manager hears the request before the final availability check, so a request
        // can be followed by onShowFailed from the internal delegate.
        if (mPopupMgr != null) {
            mPopupMgr.onRequestShow(TTPsourceType.TTP_INTERSTITIAL);
        }

        if (Chartboost.hasInterstitial(CROSS_PROMOTION_CHARTBOOST_LOCATION)) {
            logAnalytics("Cross Promotion Ad Impression");
            Chartboost.showInterstitial(CROSS_PROMOTION_CHARTBOOST_LOCATION);
        } else {
            Log.e(TAG, "show:: chartboost is not loaded yet");
            for(TTPCrossPromotionDelegate delegate : mListeners) {
                delegate.onShowFailed("isLoaded returned false");
            }
            // Nothing shows, so no dismissal follows: caching starts again from NotCached.
            synchronized (this) {
                mStatus = CrossPromotionStatus.NotCached;
            }
            handleCaching();
            return false;
        }

        // Status becomes Showing once the ad shows. Only didDismissInterstitial or
        // didFailToLoadInterstitial set it back to NotCached, so no new ad is cached until one of
        // them runs.
        synchronized (this) {
            mStatus = CrossPromotionStatus.Showing;
        }

        // Listeners get onFailedLoading("ad spent") right after a successful show request, before
        // any display callback arrives.
        for(TTPCrossPromotionDelegate delegate : mListeners) {
            delegate.onFailedLoading("ad spent");
        }

        return true;
    }

    @Override
    public boolean isReady() {
        return (mPopupMgr == null || mPopupMgr.shouldShow(TTPsourceType.TTP_INTERSTITIAL)) &&
                !mNoAdsPurchased && mStatus == CrossPromotionStatus.Cached;
    }

    /**
     * Single gate for every cache request, reached from init, resume, connectivity, consent,
     * no-ads changes, the retry timer and the delayed call after a dismiss. Example: initialized,
     * consent known, foreground, connected, NotCached, no remote wait and enabled leads to
     * cacheAd. If any one of these fails, nothing happens.
     */
    private void handleCaching() {
        Log.d(TAG, "handleCaching: isChartboostInitialized=" + isChartboostInitialized);
        if (!isChartboostInitialized) {
            Log.d(TAG, "handleCaching: chartboost not initialized");
            return;
        }

        CrossPromotionStatus status;
        // Status is copied under the lock so the check below works on one consistent value.
        synchronized (this) {
            status = mStatus;
        }
        Log.d(TAG, "handleCaching: status=" + status);

        // With unknown consent no request is made. onConsentUpdate runs setConsent and then this
        // method again once consent is given.
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.");
            return;
        }

        if (mNoAdsPurchased || mApplicationInBG || !mConnected || status != CrossPromotionStatus.NotCached || mWaitForRemote || !mEnabled) {
            return;
        }

        cacheAd();
    }

    /**
     * Builds one UI-interaction event for the ad popup, with UILocation falling back to "NA". It
     * is logged only when an analytics service exists.
     */
    private void sendUiInteractionEvent(String action) {
        JSONObject data = new JSONObject();
        try {
            data.put("UIAction", action);
            data.put("UILocation", mLocation != null ? mLocation : "NA");
            data.put("UIName", "chartboost");
            data.put("UIType", "Popup");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mAnalytics != null) {
            mAnalytics.logEvent(2L, "uiInteraction", data, false, true);
        }
    }

    /**
     * Builds the ad-show event with the current session number from the session manager, logged
     * after each display.
     */
    private void sendAdShowEvent() {
        JSONObject imEvent = new JSONObject();
        try {
            imEvent.put("adProvider", "Chartboost");
            imEvent.put("adType", "INTERSTITIAL");
            imEvent.put("adStatus", "SHOWN");
            imEvent.put("location", mLocation != null ? mLocation : "NA");
            imEvent.put("inHouse",  0);
            imEvent.put("incentivizedAd", false);
            imEvent.put("sessionIndex", mSessionMgr.getSessionNumber());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mAnalytics != null) {
            mAnalytics.logEvent(6L, "adShow", imEvent, false, true);
        }
    }

    @Override
    public void onConsentUpdate() {
        setConsent();
        handleCaching();
    }

    /**
     * Reports a click only once per display: the flag is cleared here and set again by
     * didDisplayInterstitial, so repeated click callbacks for one ad are dropped.
     */
    private void processClick() {
        if (mProcessClick) {
            mProcessClick = false;   // need to reset this flag on interstitial shown
            logAnalytics("Cross Promotion Ad Click");

            sendUiInteractionEvent("Location Manager Pop Ups - Click");

            for(TTPCrossPromotionDelegate delegate : mListeners) {
                delegate.onClicked();
            }
        }
    }

    @Override
    public void noAdsPurchased(boolean noAds) {
        mNoAdsPurchased = noAds;

        if (!noAds) {
            handleCaching();
        } else {
            // not allowed to cache ad.
            Log.v(TAG, "disabling due to noAds purchase");
            for(TTPCrossPromotionDelegate delegate : mListeners) {
                delegate.onFailedLoading("No Ads purchased - disabling CrossPromotion service");
            }
        }
    }

    /**
     * Only four event names produce an analytics call: "Ad Request" with no payload, "Ad Is Ready"
     * with the provider, and "Ad Impression" or "Ad Click" with the provider and location. Any
     * other name logs nothing.
     */
    private void logAnalytics(String event) {

        if (mAnalytics != null && event != null) {
            try {
                if (event.equals("Cross Promotion Ad Request")){
                    mAnalytics.logEvent(1L, event,null, false, true);
                }

                JSONObject json = new JSONObject();
                json.put("adProvider", "Chartboost");

                if (event.equals("Cross Promotion Ad Is Ready")) {
                    mAnalytics.logEvent(1L, event, json, false, true);
                }

                if (event.equals("Cross Promotion Ad Impression") ||
                        event.equals("Cross Promotion Ad Click"))
                {
                    json.put("location", mLocation != null ? mLocation : "NA");
                    mAnalytics.logEvent(1L, event, json, false, true);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRemoteConfigReady(JSONObject configuration) {
        Log.d(TAG, "onRemoteConfigReady: received=" + (configuration != null));
        String appIdParam;
        String appSignatureParam;

        if (configuration != null) {
            // The current state is the default. With mEnabled true and no "disableAds" key,
            // optBoolean returns false and mEnabled stays true. With "disableAds" set to true, it
            // becomes false.
            mEnabled = !configuration.optBoolean("disableAds", !mEnabled);

            appIdParam = configuration.optString(CROSS_PROMOTION_CHARTBOOST_APP_ID, null);
            appSignatureParam = configuration.optString(CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE, null);

            // If either key is present, both are replaced. Example: only an app id arrives, so the
            // signature becomes null, the check below fails and the service is disabled.
            if (appIdParam != null || appSignatureParam != null) {
                chartboostAppId = appIdParam;
                chartboostAppSignature = appSignatureParam;

                // The short-circuit order matters: a null appIdParam is caught by isEmpty before
                // equals is reached. The value "disable" switches the service off on purpose.
                if (TextUtils.isEmpty(appIdParam) || TextUtils.isEmpty(chartboostAppSignature) || chartboostAppId.equals("disable") ) {
                    // mark as not enabled if we do not manage to setup chartboost appId and signature
                    mEnabled = false;
                }
            }

            if (!mEnabled) {
                Log.v(TAG, "disabling due to remote configuration");
            }
        }

        Log.v(TAG, "updateConfiguration:: appId=" + chartboostAppId + " appSignatureSet=" + !TextUtils.isEmpty(chartboostAppSignature));

        // Cleared whether or not Chartboost starts, so handleCaching is no longer held back by the
        // remote wait.
        mWaitForRemote = false;
        if (mEnabled) {
            initChartboost();
        }
    }

    @Override
    public void didCacheInterstitial(String location) {
        super.didCacheInterstitial(location);
        Log.d(TAG, "didCacheInterstitial: " + location);

        synchronized (this)
        {
            mStatus = CrossPromotionStatus.Cached;
        }

        if (!mNoAdsPurchased) {
            logAnalytics("Cross Promotion Ad Is Ready");

            for(TTPCrossPromotionDelegate delegate : mListeners) {
                delegate.onLoaded();
            }
        }

    }

    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        super.didFailToLoadInterstitial(location, error);
        Log.d(TAG, "didFailToLoadInterstitial: " + parseChartboostError(error));

        synchronized (this)
        {
            mStatus = CrossPromotionStatus.NotCached;
        }

        for(TTPCrossPromotionDelegate delegate : mListeners) {
            delegate.onFailedLoading(parseChartboostError(error));
        }

        // A retry is scheduled only in the foreground and only when no timer is held. The task
        // runs on the Timer's own thread, not the caller's; it ends that thread and lets go of the
        // timer, so that a later failure schedules the next retry.
        if (!mApplicationInBG && mTimer == null) {
            // The local copy lets the task check whether the field still points to it before
            // clearing it. A timer already replaced or cleared by onPaused is left alone.
            final Timer timer = mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if (mTimer == timer) {
                        mTimer = null;
                    }
                    handleCaching();
                }
            }, CROSS_PROMOTION_CACHING_DELAY);
        }
    }

    @Override
    public void didDisplayInterstitial(String location) {
        super.willDisplayInterstitial(location);
        Log.d(TAG, "didDisplayInterstitial: ");
        mProcessClick = true;

        sendUiInteractionEvent("Location Manager Pop Ups - Impression");
        sendAdShowEvent();
        for(TTPCrossPromotionDelegate delegate : mListeners) {
            delegate.onShown();
        }
    }

    @Override
    public void didDismissInterstitial(String location) {
        super.didDismissInterstitial(location);
        Log.d(TAG, "didDismissInterstitial: ");
        synchronized (this)
        {
            mStatus = CrossPromotionStatus.NotCached;
        }
        sendUiInteractionEvent("Location Manager Pop Ups - Close");

        for(TTPCrossPromotionDelegate delegate : mListeners) {
            delegate.onClosed();
        }

        // Handler() binds to the calling thread's Looper, so this callback must arrive on a thread
        // that has one. The 1000 ms wait then runs handleCaching on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handleCaching();
            }
        }, 1000);
    }

    @Override
    public void didCloseInterstitial(String location) {
        super.didCloseInterstitial(location);
        Log.d(TAG, "didCloseInterstitial: ");
    }

    @Override
    public void didClickInterstitial(String location) {
        super.didClickInterstitial(location);
        Log.d(TAG, "didClickInterstitial: ");
        processClick();
    }


    @Override
    public void didInitialize() {
        super.didInitialize();
        Log.d(TAG, "didInitialize");

        if (!isChartboostInitialized) {
            initChartboostLifecycle();
        }
    }

    /**
     * Maps each listed impression error to a readable message for logs and listeners. Any other
     * constant gives "Unknown Error (NAME)" with the enum's name filled in.
     */
    private String parseChartboostError(CBError.CBImpressionError error) {

        if (error == CBError.CBImpressionError.ASSETS_DOWNLOAD_FAILURE) {
            return "Error downloading assets from Chartboost Server.";
        }
        else if (error == CBError.CBImpressionError.ERROR_CREATING_VIEW)
        {
            return "Error while creating views to display Chartboost ads.";
        }
        else if (error == CBError.CBImpressionError.ERROR_DISPLAYING_VIEW)
        {
            return "Error when trying to display view.";
        }
        else if (error == CBError.CBImpressionError.ERROR_PLAYING_VIDEO)
        {
            return "The Chartboost SDK has encountered an error while attempting to start video content.";
        }
        else if (error == CBError.CBImpressionError.FIRST_SESSION_INTERSTITIALS_DISABLED)
        {
            return "The Chartboost SDK is set to not show ads during the user’s first-ever session.";
        }
        else if (error == CBError.CBImpressionError.NO_HOST_ACTIVITY)
        {
            return "No current activity with Chartboost is properly integrated.";
        }
        else if (error == CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE)
        {
            return "An impression is already visible or in the process of loading.";
        }
        else if (error == CBError.CBImpressionError.INTERNAL)
        {
            return "You enter NULL for your named location string.";
        }
        else if (error == CBError.CBImpressionError.INVALID_RESPONSE)
        {
            return "Invalid response from the Chartboost server.";
        }
        else if (error == CBError.CBImpressionError.NO_AD_FOUND)
        {
            return "Ad server hasn’t found an appropriate interstitial to deliver to the device. This could be due to location, campaign filters, fill rate, or other factors.";
        }
        else if (error == CBError.CBImpressionError.SESSION_NOT_STARTED)
        {
            return "A valid Chartboost session has not been detected.";
        }
        else if (error == CBError.CBImpressionError.TOO_MANY_CONNECTIONS)
        {
            return "Too many simultaneous requests made to or from the same named location.";
        }
        else if (error == CBError.CBImpressionError.VIDEO_ID_MISSING)
        {
            return "Video URL is missing in response.";
        }
        else if (error == CBError.CBImpressionError.VIDEO_UNAVAILABLE)
        {
            return "Video is not available in cache.";
        }
        else if (error == CBError.CBImpressionError.WRONG_ORIENTATION)
        {
            return "Chartboost sends an interstitial of the wrong orientation to the device.";
        }
        else
        {
            return String.format("Unknown Error (%s)", error.name());
        }
    }
}
