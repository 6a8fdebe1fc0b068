/*
 * Wires the core services into a ServiceMap by hand and listens for the plug-ins' broadcasts. It
 * then builds both plug-ins and drives them in order: resume, cross-promotion show, back press, a
 * wait for the native campaign, then shown, clicked and hidden reports. Work posted to the main
 * looper runs only when idle() drains it, so the test calls idle() after each step that can post
 * callbacks. The receiver is registered before the plug-ins are built and resumed, so no listed
 * broadcast they send is missed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privotec.ttplugins.tt_plugins_crosspromotion.TTPCrossPromotionImpl;
import com.privotec.ttplugins.tt_plugins_native_campaign.NativeCampaignImpl;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.CrossPromotion;
import com.privotec.ttplugins.ttpcore.interfaces.NativeCampaign;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the core's part for both plug-ins under Robolectric, as a native Android app
 * would run it, and prints each event and result. The campaign comes from stubs/campaign-server,
 * served on 127.0.0.1:8765 by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignExample {
    /**
     * The only actions the receiver is registered for; any other broadcast is neither printed nor
     * able to set the ready flag.
     */
    private static final String[] EVENTS = {"onCrossPromotionLoaded", "onCrossPromotionFailedLoading",
            "onCrossPromotionShown", "onCrossPromotionShowFailed", "onCrossPromotionClosed", "onCrossPromotionClicked",
            "onNativeCampaignReady", "onNativeCampaignRequestShow", "onNativeCampaignRequestHide"};

    /**
     * Becomes true on the first onNativeCampaignReady broadcast and ends the wait loop below.
     */
    private volatile boolean mNativeCampaignReady;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One JSON section per plug-in; the native campaign's server domain is the local campaign
        // server on port 8765. The same object is passed to each plug-in constructor and wrapped
        // as the TTPConfiguration service.
        JSONObject configuration = new JSONObject()
                .put("crossPromotion", new JSONObject().put("chartboostId", "exampleAppId").put("chartboostSignature", "exampleSignature"))
                .put("nativeCampaign", new JSONObject().put("serverDomain", "http://127.0.0.1:8765"));

        // One storage instance is shared by the session manager and the service map, so both see
        // the same stored values.
        TTPLocalStorage storage = new TTPLocalStorage(activity);
        TTPSessionMgr sessionMgr = new TTPSessionMgr(storage);
        TTPAppLifeCycleMgr lifeCycle = new TTPAppLifeCycleMgr(sessionMgr);
        TTPServiceManager.ServiceMap services = new TTPServiceManager.ServiceMap();
        services.addService(TTPAppInfo.class, new TTPAppInfo(activity));
        services.addService(TTPLocalStorage.class, storage);
        services.addService(TTPSessionMgr.class, sessionMgr);
        services.addService(TTPAppLifeCycleMgr.class, lifeCycle);
        services.addService(TTPConfiguration.class, new TTPConfiguration(configuration));
        services.addService(TTPConnectivityManager.class, new TTPConnectivityManager(activity));
        services.addService(TTPHttpConnectorFactory.class, new TTPHttpConnectorFactory());
        // Analytics is given as a lambda taking five arguments; only the name and params are
        // printed, and the other three are ignored.
        services.addService(Analytics.class, (type, name, params, timed, internal) -> System.out.println("analytics: " + name + " " + params));

        IntentFilter filter = new IntentFilter();
        for (String event : EVENTS) {
            filter.addAction(event);
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("event: " + intent.getAction());
                // The |= keeps the flag true once set, so a later event of another kind cannot
                // clear it.
                mNativeCampaignReady |= intent.getAction().equals("onNativeCampaignReady");
            }
        }, filter);

        CrossPromotion crossPromotion = new TTPCrossPromotionImpl(services, configuration);
        NativeCampaign nativeCampaign = new NativeCampaignImpl(services, configuration);
        lifeCycle.onResume();
        // Delivers whatever resume and construction posted to the main looper before the readiness
        // is printed.
        idle();

        System.out.println("cross-promotion ready: " + crossPromotion.isReady());
        System.out.println("cross-promotion show at mainMenu: " + crossPromotion.show("mainMenu"));
        idle();
        // The printed value reports whether the back press was left for the app; idle() then
        // delivers any callbacks the press posted.
        System.out.println("back press passed on to the app: " + lifeCycle.onBackPressed());
        idle();

        // Waits at most 500 × 20 ms = 10 s, draining the looper on each pass so a ready broadcast
        // gets delivered. After the limit the test goes on regardless, and the lines below fail if
        // no video is available.
        for (int i = 0; i < 500 && !mNativeCampaignReady; i++) {
            Thread.sleep(20);
            idle();
        }
        String properties = nativeCampaign.getProperties("mainMenu");
        System.out.println("native campaign video for mainMenu: " + properties);
        // Throws JSONException, failing the test, if the properties are not a JSON object holding
        // a videoId string.
        String videoId = new JSONObject(properties).getString("videoId");
        nativeCampaign.onShown(videoId, "mainMenu");
        nativeCampaign.onClicked(videoId);
        // Reads the intent started by the click; if nothing was started, getNextStartedActivity
        // gives null and getData throws.
        System.out.println("store opened: " + shadowOf(activity).getNextStartedActivity().getData());
        nativeCampaign.onHidden(videoId);
    }

    /**
     * Runs the tasks queued on the main looper right now; Robolectric does not run them until
     * asked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
