/*
 * Decides whether a native video campaign may be shown for a placement and returns the chosen
 * video's properties as JSON text. At setup a cached server config, or else the bundled one, is
 * applied. On each new session a fresh config is downloaded on a background thread and held as
 * pending. initialize() then hands the local and pending content arrays to the video manager.
 * Shows are gated by the enable flag, the remote disableAds value, a no-ads purchase, a
 * first-session threshold, the wait for remote config and consent, and a show-every-X counter.
 * Readiness, show and hide requests go out through a delegate.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.util.Log;

import com.privotec.ttplugins.tt_plugins_native_campaign.android.TTPAndroidNativeCampaignDelegate;
import com.privotec.ttplugins.tt_plugins_native_campaign.unity.TTPUnityNativeCampaignDelegate;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.NativeCampaign;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for remote config, no-ads purchases, video manager readiness and consent
 * updates, all registered in setup.
 */
public class NativeCampaignImpl implements NativeCampaign, RemoteConfig.Listener, TTPNoAdsItemPurchased, NativeCampaignVideoMgr.Listener, PrivacySettings.Listener {
    protected static final String TAG = NativeCampaignImpl.class.getSimpleName();

    /**
     * Used only when neither the config nor an earlier value supplies a domain; it has no scheme,
     * and the request URL is built by plain concatenation.
     */
    private static final String DEFAULT_SERVER_DOMAIN = "ttplugins.ttpsdk.info";
    private static final String NATIVE_CAMPAIGN_SERVER_SUBPATH = "native-campaign";

    static final String DISABLE_ADS_REMOTE_CONFIG_KEY = "disableAds";
    static final String HIDE_BANNERS_CONFIG_KEY = "hideBanners";
    static final String FIRST_DISPLAY_AT_SESSION_CONFIG_KEY = "firstDisplayAtSession";
    static final String SHOW_EVERY_X_DISPLAYS_CONFIG_KEY = "showEveryXDisplays";
    static final String SERVER_DOMAIN_CONFIG_KEY = "serverDomain";

    /**
     * Local storage key holding the last server-committed config as JSON text; setup prefers it
     * over the bundled config.
     */
    private static final String NATIVE_CAMPAIGN_CACHED_CONFIG = "nativeCampaignCachedConfig";


    private static final String NATIVE_CAMPAIGN_CONFIG_NAME = "nativeCampaign";
    /**
     * A config without this key counts as enabled, because every read uses optBoolean with default
     * true.
     */
    static final String TTP_NATIVE_CAMPAIGN_ENABLED = "enable";
    static final String TTP_NATIVE_CAMPAIGN_CONTENT = "content";


    private boolean mDisableAds;
    private boolean mHideBanners;
    protected boolean mNoAdsPurchased;
    private int mFirstDisplayAtSession;
    private int mShowEveryXDisplays;
    private String mServerDomain;
    /**
     * Position in the show-every-X cycle; getProperties returns properties only at 0, and a new
     * session resets it to 0.
     */
    private int mShowCount;

    private JSONObject mConfiguration;
    /**
     * Downloaded server config, waiting for initialize() to apply it or onNewConfigSet to commit
     * it.
     */
    private JSONObject mPendingConfiguration;

    protected NativeCampaignVideoMgr mVideoMgr;

    /**
     * True while mConfiguration came from setupWithConfig (cache or bundle); setNewConfig clears
     * it.
     */
    private boolean mConfigIsLocal;
    private boolean mWaitForRemoteConfig;
    private boolean mWaitForConsentResponse;

    private TTPAppLifeCycleMgr mLifeCycleMgr;
    private TTPLocalStorage mLocalStorage;
    private TTPHttpConnectorFactory mHttpConnectorFactory;
    private PopupNotifier mBanners;
    private TTPSessionMgr mSessionMgr;
    private TTPAppInfo mAppInfo;
    private Analytics mAnalytics;
    /**
     * Set when a show request could not be served; nativeCampaignReadyStateChange then asks the
     * delegate to show, and onShown clears it.
     */
    private boolean mGetPropertiesRequestPending;
    /**
     * Stops content from being passed to the video manager twice in one session; it is reset on
     * each new session.
     */
    private boolean mWasInitializedThisSession;
    private boolean mEnabled;
    private PrivacySettings mPrivacySettings;

    private TTPNativeCampaignDelegate mDelegate;

    public NativeCampaignImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject globalConfig) {
        JSONObject nativeCampaignConfig = serviceMap.getService(TTPConfiguration.class).getConfiguration(NATIVE_CAMPAIGN_CONFIG_NAME);
        NativeCampaignVideoMgr videoMgr = new NativeCampaignVideoMgr(serviceMap, this);
        TTPNativeCampaignDelegate delegate = getDelegate(serviceMap);
        setup(serviceMap, videoMgr, nativeCampaignConfig, delegate);
    }

    /**
     * Takes the video manager, config and delegate directly instead of building them from the
     * service map.
     */
    public NativeCampaignImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject globalConfig, NativeCampaignVideoMgr videoMgr, JSONObject nativeCampaignConfig, TTPNativeCampaignDelegate delegate){
        setup(serviceMap, videoMgr, nativeCampaignConfig, delegate);
    }

    private void setup(TTPServiceManager.ServiceMap serviceMap, NativeCampaignVideoMgr videoMgr, JSONObject nativeCampaignConfig, TTPNativeCampaignDelegate delegate){
        mLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        AppLifeCycleOptionalListener appLifeCycleListener = new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                super.onResume(sessionState);
                NativeCampaignImpl.this.onResume(sessionState);
            }
        };
        mLifeCycleMgr.register(appLifeCycleListener);
        mHideBanners = false;
        mNoAdsPurchased = false;
        mShowCount = 0;
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mHttpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        RemoteConfig remoteConfig = serviceMap.getService(RemoteConfig.class);
        mWaitForRemoteConfig = false;
        // Without an enabled remote config service the wait flag stays false, so neither
        // initialize nor getProperties blocks on it.
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            mWaitForRemoteConfig = true;
            remoteConfig.addListener(this);
        }
        mBanners = serviceMap.getService(PopupNotifier.class);
        mSessionMgr = serviceMap.getService(TTPSessionMgr.class);
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        Billing billingService = serviceMap.getService(Billing.class);
        if (billingService != null) {
            // Reads the current purchase state before registering, so an earlier purchase disables
            // the campaign from the start.
            mNoAdsPurchased = billingService.isNoAdsItemPurchased();
            billingService.registerNoAdsItemPurchasedListener(this);
        }
        mDelegate = delegate;
        mWaitForConsentResponse = false;
        mPrivacySettings = serviceMap.getService(PrivacySettings.class);
        if(mPrivacySettings != null) {
            // Unknown consent blocks getProperties through isWaitingForEnable until
            // onConsentUpdate; it does not block initialize.
            mWaitForConsentResponse = mPrivacySettings.getConsent() == ConsentType.UNKNOWN;
            mPrivacySettings.addListener(this);
        }

        mVideoMgr = videoMgr;

        // Malformed cached JSON is only logged, and the bundled config is used instead.
        String str = mLocalStorage.getString(NATIVE_CAMPAIGN_CACHED_CONFIG);
        JSONObject config = null;
        if(str != null){
            try {
                config = new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // setupWithConfig reads the config directly, so the bundled config must be non-null
        // whenever nothing is cached.
        setupWithConfig(config == null ? nativeCampaignConfig : config);

        Log.d(TAG, "Native Campaign service has started");
    }

    /**
     * A Unity messenger in the service map selects the Unity delegate; otherwise the Android
     * delegate is bound to the app's current activity.
     */
    private TTPNativeCampaignDelegate getDelegate(TTPServiceManager.ServiceMap serviceMap) {
        TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);
        if(unityMessenger != null)
            return new TTPUnityNativeCampaignDelegate(unityMessenger);

        return new TTPAndroidNativeCampaignDelegate(serviceMap.getService(TTPAppInfo.class).getActivity());
    }

    /**
     * Discards any pending server config and marks the current config as local, taking the enable
     * flag from it.
     */
    private void setupWithConfig(JSONObject config){
        Log.d(TAG, "setupWithConfig " + (config != null ? config.toString() : "empty"));
        mConfiguration = config;
        mPendingConfiguration = null;
        mConfigIsLocal = true;

        mEnabled = config.optBoolean(TTP_NATIVE_CAMPAIGN_ENABLED, true);
        updateConfigParameters();
    }

    /**
     * Applies the local config only while the video manager is still uninitialized, and then the
     * pending server config, so the server content is applied last.
     */
    public void initialize(){
        Log.d(TAG, "initialize start mConfigIsLocal: " + (mConfigIsLocal ? "true" : "false"));
        if(mConfigIsLocal && !mVideoMgr.wasInitialized())
            initialize(mConfiguration, true);

        if(mPendingConfiguration != null)
            initialize(mPendingConfiguration, false);

        Log.d(TAG, "initialize end");
    }

    /**
     * Skips work when the config equals the current one and the video manager is already
     * initialized; only a changed server config asks the video manager to reset.
     */
    public void initialize(JSONObject config, boolean isLocal) {
        Log.d(TAG, "initialize with config " + (config != null ? config.toString() : "empty"));
        boolean configChanged = !TTPUtils.compareJsons(mConfiguration, config);

        if(!configChanged && mVideoMgr.wasInitialized())
            return;

        boolean resetConfig = configChanged && (!isLocal);

        boolean enabled = mEnabled;
        mEnabled = config.optBoolean(TTP_NATIVE_CAMPAIGN_ENABLED, true);
        // The config is committed here only when the new config is disabled or switches from
        // disabled to enabled. For example, going from enabled to disabled commits it and asks the
        // delegate to hide videos. When it stays enabled, mConfiguration is not replaced here.
        if(mEnabled == false || mEnabled == true && enabled == false){
            Log.d(TAG, "initialize with config call setNewConfig");
            setNewConfig(config);
            if(mEnabled == false && enabled == true){
                stopVideos();
            }
        }
        // Content is withheld while the campaign is disabled, while remote config is pending, or
        // once it has been applied this session.
        if(isExplicitlyDisabled() || isWaitingForConfigInit() || mWasInitializedThisSession){
            return;
        }
        // The flag is set only if the video manager was already initialized before this call. So
        // at app start the local config can be applied first and the pending server config still
        // gets through afterward.
        if(mVideoMgr.wasInitialized())
            mWasInitializedThisSession = true;
        // A config without a content key passes null to the video manager.
        JSONArray localContentArray = config.optJSONArray(TTP_NATIVE_CAMPAIGN_CONTENT);
        mVideoMgr.setConfig(localContentArray, resetConfig);

        Log.d(TAG, "Native Campaign service was initialized with videos-array");
    }

    /**
     * Waiting for initialization depends only on remote config, while waiting to enable also
     * covers the consent answer.
     */
    private boolean isWaitingForConfigInit(){
        return mWaitForRemoteConfig;
    }

    private boolean isWaitingForEnable() {
        return mWaitForRemoteConfig || mWaitForConsentResponse;
    }

    private boolean isExplicitlyDisabled() {
        return (!mEnabled) || mDisableAds || mNoAdsPurchased;
    }

    /**
     * Builds domain/native-campaign/google/appId; with the default domain this is
     * "ttplugins.ttpsdk.info/native-campaign/google/" followed by the app id.
     */
    private String constructConfigurationRequestUrl(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mServerDomain).append("/");
        stringBuilder.append(NATIVE_CAMPAIGN_SERVER_SUBPATH).append("/");

        stringBuilder.append("google").append("/");
        stringBuilder.append(mAppInfo.getAppId());
        return stringBuilder.toString();
    }

    /**
     * Each call starts a new thread; it is overridable so a subclass can run the work differently.
     */
    protected void runOnThread(Runnable runnable){
        new Thread(runnable).start();
    }


    /**
     * Only a new session resets the show counter and the session flag, then downloads the config
     * with a 10000 timeout on a background thread that finally calls initialize.
     */
    public void onResume(final TTPSessionMgr.SessionState sessionState) {
        boolean newSession = TTPSessionMgr.isNewSession(sessionState);

        if(newSession){
            mShowCount = 0;
            mWasInitializedThisSession = false;
            final String url = constructConfigurationRequestUrl();
            runOnThread(new Runnable() {
                @Override
                public void run() {
                    String responseData = mHttpConnectorFactory.createHttpConnector().startDownload(url, 10000);
                    JSONObject config = null;
                    if(responseData != null){
                        try {
                            config = new JSONObject(responseData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A valid download becomes the pending config. A failed or unparsable
                        // download still calls initialize on app start, or while the video manager
                        // is uninitialized, so the local config gets applied.
                        if(config != null) {
                            Log.d(TAG, "TTPNativeCampaignImpl::new session - got new native campaign config: " + config.toString());
                            mPendingConfiguration = config;
                            Log.d(TAG, "call initialize 1");
                            initialize();
                        }else{
                            if((sessionState == TTPSessionMgr.SessionState.APP_START) || (!mVideoMgr.wasInitialized())) {
                                Log.d(TAG, "call initialize 2");
                                initialize();
                            }
                        }
                    }else{
                        if((sessionState == TTPSessionMgr.SessionState.APP_START) || (!mVideoMgr.wasInitialized())) {
                            Log.d(TAG, "call initialize 3");
                            initialize();
                        }
                    }
                }
            });
        }
    }

    /**
     * Checks run in a fixed order: disabled, session threshold, waiting, video choice, show
     * counter. With isShow false nothing changes the counter or the pending-show flag.
     */
    public String getProperties(String placementName, boolean isShow){
        synchronized (this) {
            if (isExplicitlyDisabled()) {
                Log.e(TAG, "NativeCampaignImpl::getPath - service is explicitly disabled. No ad purchased: " + mNoAdsPurchased + ".." +
                        " disable ads(ddna): " + mDisableAds + " enabled(ttp server): " + mEnabled);
                return null;
            }

            // With firstDisplayAtSession 3, every session numbered below 3 gets null.
            if (mSessionMgr.getSessionNumber() < mFirstDisplayAtSession) {
                Log.d(TAG, "TTPNativeCampaignImpl::getProperties - return nil: session number is:" + mSessionMgr.getSessionNumber() + "and firstDisplayAtSession is: " + mFirstDisplayAtSession);
                return null;
            }

            // A show request made during the wait is remembered, so the delegate is asked to show
            // once the campaign becomes ready.
            if (isWaitingForEnable()) {
                if(isShow){
                    mGetPropertiesRequestPending = true;
                }
                Log.d(TAG, "TTPNativeCampaignImpl::getProperties - return nil: waiting for remote. Will attempt show when finish loading from remote ddna/ttp server.");
                return null;
            }

            String chosenVideoId = mVideoMgr.chooseVideoId();
            if (chosenVideoId == null) {
                if(isShow)
                    mGetPropertiesRequestPending = true;
                Log.e(TAG, "NativeCampaignImpl::getPath - video chooser did not return video");
                return null;
            } else {
                JSONObject properties = mVideoMgr.getProperties(placementName, chosenVideoId);
                String ret = null;
                if (properties != null) {
                    // With showEveryXDisplays 3 the counter goes 0→1→2→0, so the first of every
                    // three show calls returns properties and the next two return null. isReady
                    // also reports not ready at the skipped counts.
                    if (mShowCount == 0) {
                        if (isShow)
                            mShowCount = (mShowCount + 1) % mShowEveryXDisplays;
                        ret = properties.toString();
                        Log.e(TAG, "NativeCampaignImpl::getProperties - returned: " + ret);
                    } else {
                        Log.d(TAG, "TTPNativeCampaignImpl::getProperties - showEveryXDisplays is" + mShowEveryXDisplays + ", and the current show count is: " + mShowCount);
                        if (isShow)
                            mShowCount = (mShowCount + 1) % mShowEveryXDisplays;
                    }
                }
                // ret stays null when the video manager has no properties for the placement and
                // video, or when this call falls in a skipped count.
                return ret;
            }
        }
    }

    /**
     * Treats the call as a real show, so it advances the counter.
     */
    public String getProperties(String placementName){
        return getProperties(placementName, true);
    }

    public void onShown(String videoId, String location){
        TTPBreadCrumbs.writeBreadCrumb("NativeCampaignImpl::onShown videoId: " + videoId + " location: " + location);
        mGetPropertiesRequestPending = false;
        if(mVideoMgr != null){
            mVideoMgr.onShown(videoId);
        }

        // Banners are paused only when the config sets hideBanners, and onHidden resumes them
        // under the same condition.
        if(mHideBanners) {
            if (mBanners != null)
                mBanners.requestPopupAction(PopupNotifier.Action.PAUSE, this.getClass().getSimpleName());
        }

    }

    public void onHidden(String chosenVideoId){
        if(mVideoMgr != null){
            mVideoMgr.onHidden(chosenVideoId);
        }
        if(mHideBanners) {
            if (mBanners != null)
                mBanners.requestPopupAction(PopupNotifier.Action.RESUME, this.getClass().getSimpleName());
        }
    }

    public void onClicked(String chosenVideoId){
        if(mVideoMgr != null){
            mVideoMgr.onClicked(chosenVideoId);
        }
    }

    /**
     * Runs the same checks as a show without changing the counter or the pending flag.
     */
    public boolean isReady(String placementName){
        return getProperties(placementName, false) != null ? true : false;
    }

    /**
     * The remote wait always ends here. A missing disableAds key keeps the previous value, and
     * while ads are disabled initialize is skipped.
     */
    public void onRemoteConfigReady(JSONObject params) {
        mWaitForRemoteConfig = false;

        if(params != null){
            mDisableAds = params.optBoolean(DISABLE_ADS_REMOTE_CONFIG_KEY, mDisableAds);
            if(mDisableAds){
                Log.e(TAG, "NativeCampaignImpl:: native campaign was disabled because of remote config (DDNA).");
            }else{
                Log.d(TAG, "call initialize 4");
                initialize();
            }
        }else{
            Log.d(TAG, "call initialize 5");
            initialize();
        }
    }


    /**
     * Only a false→true change hides running videos; turning the flag off just clears it without
     * re-initializing.
     */
    public void noAdsPurchased(boolean isPurchased){
        boolean wasPurchasedBefore = mNoAdsPurchased;

        mNoAdsPurchased = isPurchased;
        if(wasPurchasedBefore == false && isPurchased == true)
            stopVideos();
    }

    private void stopVideos() {
        mDelegate.onRequestHide();
    }

    private void updateConfigParameters(){
        Log.d(TAG,"updateConfigParameters start");
        // A 0 becomes 1 so the modulo in getProperties never divides by zero.
        mShowEveryXDisplays = mConfiguration.optInt(SHOW_EVERY_X_DISPLAYS_CONFIG_KEY, 1);
        if(mShowEveryXDisplays == 0)
            mShowEveryXDisplays = 1;
        mFirstDisplayAtSession = mConfiguration.optInt(FIRST_DISPLAY_AT_SESSION_CONFIG_KEY, 0);
        Log.d(TAG, "updateConfigParameters mFirstDisplayAtSession "+mFirstDisplayAtSession);
        mHideBanners = mConfiguration.optBoolean(HIDE_BANNERS_CONFIG_KEY, false);
        // Once a domain is set, later configs without the key keep it, and the default is used
        // only when no domain is known yet.
        if(mServerDomain != null && !mServerDomain.isEmpty()){
            mServerDomain = mConfiguration.optString(SERVER_DOMAIN_CONFIG_KEY, mServerDomain);
        }else{
            mServerDomain = mConfiguration.optString(SERVER_DOMAIN_CONFIG_KEY, DEFAULT_SERVER_DOMAIN);
        }
        Log.d(TAG,"updateConfigParameters end");
    }

    @Override
    public void onVideoMgrReady(boolean stateChange) {
        if(stateChange)
            nativeCampaignReadyStateChange();
    }

    /**
     * Commits the pending server config as current and caches it.
     */
    public void onNewConfigSet(){
        Log.d(TAG, "onNewConfigSet call setNewConfig " + (mPendingConfiguration != null ? mPendingConfiguration.toString() : "empty"));
        setNewConfig(mPendingConfiguration);
    }

    /**
     * A null config is ignored. Otherwise it becomes current, is no longer marked local, and is
     * cached so the next setup starts from it.
     */
    private void setNewConfig(JSONObject config){
        Log.d(TAG, "setNewConfig " + (config != null ? config.toString() : "empty"));
        if(config == null)
            return;

        mConfiguration = config;
        mConfigIsLocal = false;
        if(mLocalStorage != null)
            mLocalStorage.setString(NATIVE_CAMPAIGN_CACHED_CONFIG, config.toString());
        updateConfigParameters();
    }

    /**
     * Checks readiness with a null placement; if ready, it notifies the delegate and forwards any
     * remembered show request.
     */
    public void nativeCampaignReadyStateChange(){
        if (isReady(null)){
            mDelegate.onIsReady();

            Log.d(TAG, "Native Campaign ready to show");
            if(mGetPropertiesRequestPending){
                mDelegate.onRequestShow();
            }
        }
    }

    @Override
    public void onConsentUpdate() {
        mWaitForConsentResponse = false;
    }
}
