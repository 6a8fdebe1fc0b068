/*
 * Tests the cross-promotion plug-in on a TestHost whose configuration holds keys under
 * "crossPromotion". Each test builds the host, adds any fakes, constructs the plug-in and starts a
 * session, then drives SDK callbacks, back presses, connectivity, consent, remote config or
 * billing and checks the analytics events, broadcasts, popup calls and Unity messages recorded in
 * host.events. Broadcast actions begin with a lower-case "on" and Unity messages with "On", so a
 * prefix count picks only one kind. Delayed work is advanced with the Robolectric looper, except
 * the load retry, which needs real sleeps.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

import static com.privotec.ttplugins.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;
import com.privotec.ttplugins.TestHost;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TTPCrossPromotionImplTest {
    private static final String KEYS = "{\"chartboostId\":\"id\",\"chartboostSignature\":\"signature\"}";
    private static final String REQUEST = "Cross Promotion Ad Request";

    private TestHost host;
    private NetworkInfo mOnline;

    /**
     * Resets a static field by reflection before each test, so no state kept by that class carries
     * over from an earlier test into the consent checks.
     */
    @Before
    public void forgetForwardedConsent() throws Exception {
        Field instance = TTPForwardConsentCrossPromotion.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void host(String keys) throws Exception {
        // Registers receivers for all six cross-promotion actions so each broadcast appears in
        // host.events by its action name.
        host = new TestHost(new JSONObject("{\"crossPromotion\":" + keys + "}"), "onCrossPromotionLoaded",
                "onCrossPromotionFailedLoading", "onCrossPromotionShown", "onCrossPromotionShowFailed",
                "onCrossPromotionClosed", "onCrossPromotionClicked");
    }

    /**
     * The plug-in is built before the resume so it sees the session start; idle then runs the work
     * the resume posted.
     */
    private TTPCrossPromotionImpl start() {
        TTPCrossPromotionImpl impl = new TTPCrossPromotionImpl(host.services, new JSONObject());
        host.lifeCycle.onResume();
        idle();
        return impl;
    }

    private void usePopups() {
        // Notifications are stored as "action requester", which yields entries such as "PAUSE
        // TTPCrossPromotionImpl"; shouldShow is always true, so popup rules never block a show.
        host.services.addService(PopupNotifier.class, (action, requester) -> host.events.add(action + " " + requester));
        host.services.addService(PopupMgr.class, new PopupMgr() {
            public boolean shouldShow(TTPsourceType source) {
                return true;
            }

            public void onRequestShow(TTPsourceType source) {
                host.events.add("onRequestShow");
            }

            public void onShow(TTPsourceType source, String location, String provider) {
                host.events.add("onShow " + location);
            }

            public void onShowFailed(TTPsourceType source) {
                host.events.add("onShowFailed");
            }

            public void onClose(TTPsourceType source) {
                host.events.add("onClose");
            }
        });
    }

    /**
     * The first active NetworkInfo is kept so online can be restored after going offline; a null
     * active network reads as offline, and the connectivity broadcast plus idle lets listeners
     * react.
     */
    private void setOnline(boolean online) {
        ConnectivityManager manager = host.activity.getSystemService(ConnectivityManager.class);
        mOnline = mOnline != null ? mOnline : manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(online ? mOnline : null);
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void cachesShowsAndClosesOnBackPress() throws Exception {
        host(KEYS);
        usePopups();
        TTPCrossPromotionImpl impl = start();
        assertTrue(impl.isReady());
        assertEquals(1, host.count(REQUEST + " null"));
        assertEquals(1, host.count("Cross Promotion Ad Is Ready {\"adProvider\":\"Chartboost\"}"));
        assertEquals(1, host.count("onCrossPromotionLoaded"));
        assertEquals("0.0.0.0.74", impl.getServiceVersion());

        // After a successful show the test expects one impression, one popup impression, one SHOWN
        // adShow event, a pause notification and exactly one failed-loading broadcast.
        assertTrue(impl.show("menu"));
        idle();
        assertFalse(impl.isReady());
        assertEquals(1, host.count("onRequestShow"));
        assertEquals(1, host.count("Cross Promotion Ad Impression {\"adProvider\":\"Chartboost\",\"location\":\"menu\"}"));
        assertEquals(1, host.count("uiInteraction {\"UIAction\":\"Location Manager Pop Ups - Impression\",\"UILocation\":\"menu\""));
        assertEquals(1, host.count("adShow {\"adProvider\":\"Chartboost\",\"adType\":\"INTERSTITIAL\",\"adStatus\":\"SHOWN\",\"location\":\"menu\""));
        assertEquals(1, host.count("onShow menu"));
        assertEquals(1, host.count("PAUSE TTPCrossPromotionImpl"));
        assertEquals(1, host.count("onCrossPromotionShown"));
        assertEquals(1, host.count("onCrossPromotionFailedLoading"));

        // A back press while the ad is on screen returns false, and leads to the close broadcast,
        // the popup close and a resume notification.
        assertFalse(host.lifeCycle.onBackPressed());
        idle();
        assertEquals(1, host.count("onCrossPromotionClosed"));
        assertEquals(1, host.count("onClose"));
        assertEquals(1, host.count("RESUME TTPCrossPromotionImpl"));
        assertEquals(1, host.count(REQUEST));
        // The recache after closing is delayed: the request count stays at 1 until the looper
        // clock moves one second, then reaches 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, host.count(REQUEST));
        assertTrue(impl.isReady());
        // Once the ad has closed and a new one is cached, back press returns true.
        assertTrue(host.lifeCycle.onBackPressed());
    }

    @Test
    public void startsNothingWithoutKeys() throws Exception {
        // Without chartboostSignature nothing is requested and show returns false.
        host("{\"chartboostId\":\"id\"}");
        TTPCrossPromotionImpl impl = start();
        assertEquals(0, host.count(REQUEST));
        assertFalse(impl.show("menu"));
    }

    @Test
    public void cachesOnlyOnlineInForegroundWithConsentAndRetriesAfterAFailedLoad() throws Exception {
        host(KEYS);
        host.usePrivacy(ConsentType.UNKNOWN);
        TTPCrossPromotionImpl impl = start();
        // Each gate is lifted in turn while another still holds: offline, unknown consent, then
        // paused; the request count stays 0 until the resume that finds all three met.
        setOnline(false);
        host.privacy.update(ConsentType.PA);
        host.lifeCycle.onPaused();
        setOnline(true);
        assertEquals(0, host.count(REQUEST));
        host.lifeCycle.onResume();
        idle();
        assertTrue(impl.isReady());

        // Calling the delegate method directly simulates the SDK reporting no ad found; the
        // matching log text is checked word for word.
        impl.didFailToLoadInterstitial("sessionStart", CBError.CBImpressionError.NO_AD_FOUND);
        idle();
        assertFalse(impl.isReady());
        assertEquals(1, host.count("onCrossPromotionFailedLoading"));
        assertTrue(ShadowLog.getLogsForTag("TTPCrossPromotionImpl").stream().anyMatch(
                log -> log.msg.equals("didFailToLoadInterstitial: Ad server hasn’t found an appropriate interstitial to deliver to the device. This could be due to location, campaign filters, fill rate, or other factors.")));
        // mTimer is read by reflection as the pending retry; the loop below sleeps in real time,
        // so the test takes about thirty seconds.
        Object retry = timer(impl);
        assertNotNull(retry);
        // The retry runs after 30 s; a later failure then schedules another.
        for (int i = 0; i < 40 && timer(impl) != null; i++) {
            Thread.sleep(1000);
        }
        assertNull(timer(impl));
        impl.didFailToLoadInterstitial("sessionStart", CBError.CBImpressionError.NO_AD_FOUND);
        assertNotNull(timer(impl));
        // A failure after the first retry ran creates a new timer object, not the old one.
        assertNotSame(retry, timer(impl));
        // Pausing drops the pending retry, and the next resume makes the ad ready again.
        host.lifeCycle.onPaused();
        assertNull(timer(impl));
        host.lifeCycle.onResume();
        assertTrue(impl.isReady());
    }

    /**
     * Reads a private field by name, so renaming mTimer breaks these tests.
     */
    private static Object timer(TTPCrossPromotionImpl impl) throws Exception {
        Field timer = TTPCrossPromotionImpl.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        return timer.get(impl);
    }

    @Test
    public void aFailedShowTellsTheListeners() throws Exception {
        host(KEYS);
        usePopups();
        // Going offline before start lets didCacheInterstitial force a cached state that then
        // fails on show, telling both the broadcast listeners and the popup manager; online again
        // caches anew.
        setOnline(false);
        TTPCrossPromotionImpl impl = start();
        impl.didCacheInterstitial("sessionStart");
        assertFalse(impl.show("menu"));
        idle();
        assertEquals(1, host.count("onCrossPromotionShowFailed"));
        assertEquals(1, host.count("onShowFailed"));
        setOnline(true);
        assertTrue(impl.isReady());
    }

    @Test
    public void relaysToUnityAndReportsOneClickPerDisplay() throws Exception {
        host(KEYS);
        host.useUnity();
        TTPCrossPromotionImpl impl = start();
        impl.show("menu");
        idle();
        impl.didClickInterstitial("sessionStart");
        impl.didClickInterstitial("sessionStart");
        impl.didDisplayInterstitial("sessionStart");
        impl.didClickInterstitial("sessionStart");
        impl.didDismissInterstitial("sessionStart");

        List<String> messages = host.eventsStartingWith("On");
        // Traced order: show gives Shown, the first click Clicked, the second click nothing,
        // didDisplay Shown again, the next click Clicked, then Closed, so at most one click is
        // reported per display.
        assertEquals(Arrays.asList("OnCrossPromotionLoaded {}", "OnCrossPromotionFailedLoading {}",
                "OnCrossPromotionShown {}", "OnCrossPromotionClicked {}", "OnCrossPromotionShown {}",
                "OnCrossPromotionClicked {}", "OnCrossPromotionClosed {}"), messages);
        assertEquals(2, host.count("Cross Promotion Ad Click"));
    }

    @Test
    public void forwardsEachConsentChangeOnce() throws Exception {
        host(KEYS);
        host.usePrivacy(ConsentType.NE);
        start();
        // Eight consent updates yield three forwarded payloads, one each for the NE, UA and PA
        // outcomes in that order; repeated states and UNKNOWN add none.
        host.privacy.update(ConsentType.NE);
        host.privacy.update(ConsentType.UA);
        host.privacy.update(ConsentType.UA);
        host.privacy.update(ConsentType.UNKNOWN);
        host.privacy.ccpa = true;
        host.privacy.update(ConsentType.PA);
        host.privacy.ccpa = false;
        host.privacy.update(ConsentType.PA);

        List<String> forwarded = host.eventsStartingWith("forwardConsentMode");
        String prefix = "forwardConsentMode {\"adNetwork\":\"chartboost\",";
        assertEquals(Arrays.asList(
                prefix + "\"isConsentRequired\":false,\"isUnderAge\":false,\"requestPersonalizedAds\":true}",
                prefix + "\"isConsentRequired\":true,\"isUnderAge\":true,\"requestPersonalizedAds\":false}",
                prefix + "\"isConsentRequired\":true,\"isUnderAge\":false,\"requestPersonalizedAds\":true}"), forwarded);
    }

    @Test
    public void remoteConfigReplacesTheKeysOrDisables() throws Exception {
        // Three remote configs are tried: new keys, a chartboostId of "disable", and disableAds;
        // the assertion below expects a request only for the first.
        String[] remote = {"{\"chartboostId\":\"remote\",\"chartboostSignature\":\"remoteSignature\"}",
                "{\"chartboostId\":\"disable\",\"chartboostSignature\":\"remoteSignature\"}", "{\"disableAds\":true}"};
        for (String configuration : remote) {
            host(KEYS);
            host.useRemoteConfig();
            TTPCrossPromotionImpl impl = start();
            assertEquals(0, host.count(REQUEST));
            // The plug-in must subscribe for exactly these three keys.
            assertEquals(Set.of("chartboostId", "chartboostSignature", "disableAds"), host.remoteKeys);
            host.remoteListener.onRemoteConfigReady(new JSONObject(configuration));
            idle();
            // Compared by reference: configuration == remote[0] holds only on the first pass, so
            // the expected request counts are 1, 0 and 0.
            assertEquals(configuration == remote[0] ? 1 : 0, host.count(REQUEST));
        }
    }

    @Test
    public void noAdsPurchaseStopsCachingUntilWithdrawn() throws Exception {
        host(KEYS);
        // No-ads is already bought at start, so nothing is requested; withdrawing it caches, and
        // buying it again clears readiness and makes show fail with a failed-loading broadcast.
        host.useBilling(true);
        TTPCrossPromotionImpl impl = start();
        assertEquals(0, host.count(REQUEST));
        host.noAdsListener.noAdsPurchased(false);
        idle();
        assertTrue(impl.isReady());
        host.noAdsListener.noAdsPurchased(true);
        assertFalse(impl.isReady());
        assertFalse(impl.show("menu"));
        idle();
        assertEquals(1, host.count("onCrossPromotionFailedLoading"));
    }
}
