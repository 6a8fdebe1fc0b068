/*
 * Stands in for the core in Robolectric tests: it creates an activity, fills a service map with
 * real core services, and records what plug-ins report into one shared events list. Analytics
 * calls, Unity messages and the local broadcasts named in the constructor all append strings to
 * that list, so tests check order and counts by prefix. The use methods add optional fakes; tests
 * call them before constructing the plug-in. Each fake keeps the listener the plug-in registers,
 * so a test fires callbacks such as consent updates, remote config or no-ads purchases by hand.
 */
package com.privotec.ttplugins;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Does the core's part for a test: the services, the map, and a log of what the plug-ins tell. */
public class TestHost {
    /**
     * setup() takes the activity through its start-up lifecycle, so it can serve as the context
     * for storage, connectivity and local broadcasts.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final TTPServiceManager.ServiceMap services = new TTPServiceManager.ServiceMap();
    public final TTPLocalStorage storage = new TTPLocalStorage(activity);
    public final TTPSessionMgr sessionMgr = new TTPSessionMgr(storage);
    /**
     * Storage, session and lifecycle managers share one chain; tests start and end sessions by
     * calling lifeCycle.onResume and onPaused directly.
     */
    public final TTPAppLifeCycleMgr lifeCycle = new TTPAppLifeCycleMgr(sessionMgr);
    /** Analytics events as "name params", broadcasts as their action, Unity messages as "name data". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final Privacy privacy = new Privacy();
    public RemoteConfig.Listener remoteListener;
    public Set<String> remoteKeys;
    public TTPNoAdsItemPurchased noAdsListener;

    public TestHost(JSONObject configuration, String... broadcasts) {
        services.addService(TTPAppInfo.class, new TTPAppInfo(activity));
        services.addService(TTPLocalStorage.class, storage);
        services.addService(TTPSessionMgr.class, sessionMgr);
        services.addService(TTPAppLifeCycleMgr.class, lifeCycle);
        services.addService(TTPConfiguration.class, new TTPConfiguration(configuration));
        services.addService(TTPConnectivityManager.class, new TTPConnectivityManager(activity));
        services.addService(TTPHttpConnectorFactory.class, new TTPHttpConnectorFactory());
        // Only name and params are recorded; type, timed and internal never reach the log. For
        // example a ready event is stored as "Cross Promotion Ad Is Ready
        // {\"adProvider\":\"Chartboost\"}".
        services.addService(Analytics.class, (type, name, params, timed, internal) -> events.add(name + " " + params));
        // One receiver is registered for all given actions and stores just the action; with no
        // actions the filter matches nothing and no broadcast is recorded.
        IntentFilter filter = new IntentFilter();
        for (String action : broadcasts) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        }, filter);
    }

    public void useUnity() {
        // Unity messages are stored as "name data", e.g. "OnCrossPromotionLoaded {}"; the
        // upper-case "On" keeps them apart from broadcast actions when counting by prefix.
        services.addService(TTPUnityMessenger.class, (message, data) -> events.add(message + " " + data));
    }

    public void usePrivacy(ConsentType consent) {
        // Consent is set before the service is added, so the first getConsent call already sees
        // it.
        privacy.consent = consent;
        services.addService(PrivacySettings.class, privacy);
    }

    /**
     * Always enabled; only the last listener and key set are kept, so a test delivers a config by
     * calling remoteListener.onRemoteConfigReady itself.
     */
    public void useRemoteConfig() {
        services.addService(RemoteConfig.class, new RemoteConfig() {
            public boolean isEnabled() {
                return true;
            }

            public void addListener(Listener listener) {
                remoteListener = listener;
            }

            public void addListener(Listener listener, Set<String> keys) {
                remoteListener = listener;
                remoteKeys = keys;
            }
        });
    }

    /**
     * The purchase flag is fixed for isNoAdsItemPurchased; later changes reach the plug-in only
     * through the captured noAdsListener.
     */
    public void useBilling(boolean noAdsPurchased) {
        services.addService(Billing.class, new Billing() {
            public boolean isNoAdsItemPurchased() {
                return noAdsPurchased;
            }

            public void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener) {
                noAdsListener = listener;
            }
        });
    }

    /**
     * Prefix matching counts longer events too, e.g. the request prefix also matches the request
     * event followed by its params.
     */
    public List<String> eventsStartingWith(String prefix) {
        List<String> found = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith(prefix)) {
                found.add(event);
            }
        }
        return found;
    }

    public int count(String prefix) {
        return eventsStartingWith(prefix).size();
    }

    /**
     * Runs the tasks already due on the paused main looper; delayed tasks wait until the clock is
     * advanced with idleFor.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on download threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep each, roughly 10 s, before the test fails.
        for (int i = 0; i < 500; i++) {
            // Idling before each check lets callbacks that background threads posted to the main
            // looper run first.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public static class Privacy implements PrivacySettings {
        public ConsentType consent;
        public boolean ccpa;
        public Listener listener;

        @Override
        public ConsentType getConsent() {
            return consent;
        }

        @Override
        public boolean isCcpaJurisdiction() {
            return ccpa;
        }

        @Override
        public String getVersion() {
            return "1";
        }

        @Override
        public void addListener(Listener listener) {
            this.listener = listener;
        }

        /**
         * Throws if the plug-in never registered a listener, since listener is dereferenced
         * unconditionally.
         */
        public void update(ConsentType consent) {
            this.consent = consent;
            listener.onConsentUpdate();
        }
    }
}
