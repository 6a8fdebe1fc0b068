/*
 * Tests the native campaign plug-in against a local HTTP server. Each test puts the campaign
 * config at CONFIG_PATH and zipped videos in mFiles, builds a TestHost whose nativeCampaign config
 * points serverDomain at that server, and waits on logs, broadcasts, storage and files while
 * download threads finish. A later session is started by pausing, advancing the looper thirty
 * minutes and resuming. Cases cover bundled and cached configs, the asset video, display counting,
 * show, click and hide tracking, consent, remote config, billing and a disabled server config.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import static com.privotec.ttplugins.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privotec.ttplugins.TestHost;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeCampaignImplTest {
    private static final String CONFIG_PATH = "/native-campaign/google/com.privotec.ttplugins";
    private static final String READY = "onNativeCampaignReady";

    private HttpServer mServer;
    private String mBase;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private TestHost host;
    private NativeCampaignImpl impl;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; mBase is then built from the bound address.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mRequests.add(exchange.getRequestURI().toString());
            // Files are looked up by path only, so requests with a query, like the impression URL,
            // are still logged in mRequests but get a 404 unless that path was served.
            byte[] body = mFiles.get(exchange.getRequestURI().getPath());
            // A length of -1 sends headers with no body, used for the 404.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stop() {
        mServer.stop(0);
    }

    /** A bundled video whose CRC matches the asset. */
    private static String assetVideo() {
        CRC32 crc = new CRC32();
        // The CRC covers the same bytes as the bundled asset, so entry b passes the check, while
        // entry w in bundled uses CRC 1 and does not.
        crc.update("placeholder video\n".getBytes());
        return "{\"videoId\":\"b\",\"bundleId\":\"com.example.b\",\"videoFileName\":\"bundled.mp4\",\"videoCRC32\":" + crc.getValue() + "}";
    }

    /** The asset video, one whose CRC does not match the asset, one with no file and no URL, with extra settings. */
    private String bundled(String settings) {
        // settings is inserted just before content, so a non-empty value must end with a comma, as
        // in "\"firstDisplayAtSession\":2,\"showEveryXDisplays\":2,".
        return "{\"serverDomain\":\"" + mBase + "\"," + settings + "\"content\":[" + assetVideo() + ","
                + "{\"videoId\":\"w\",\"videoFileName\":\"bundled.mp4\",\"videoCRC32\":1,\"videoUrl\":\"" + mBase + "/missing.zip\"},"
                + "{\"videoId\":\"n\",\"videoFileName\":\"absent.mp4\"}]}";
    }

    /** Serves /<videoId>.zip holding <videoId>.mp4. */
    private void serveVideo(String videoId) throws Exception {
        // The zip is built in memory with one entry named after the video, holding five bytes.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(videoId + ".mp4"));
            out.write("video".getBytes());
        }
        mFiles.put("/" + videoId + ".zip", zip.toByteArray());
    }

    private void host(String nativeCampaign) throws Exception {
        host = new TestHost(new JSONObject("{\"nativeCampaign\":" + nativeCampaign + "}"), READY,
                "onNativeCampaignRequestShow", "onNativeCampaignRequestHide");
    }

    private void start() {
        // Clears logs so initialized() only sees an "initialize end" logged after this start, not
        // one left by an earlier host in the same test.
        ShadowLog.clear();
        impl = new NativeCampaignImpl(host.services, new JSONObject());
        host.lifeCycle.onResume();
    }

    /** Waits until the session's config download has been handled. */
    private void initialized() throws Exception {
        // Waits for an exact log message; changing that text in the plug-in breaks every test
        // using this wait.
        waitFor(() -> ShadowLog.getLogsForTag("NativeCampaignImpl").stream().anyMatch(log -> log.msg.equals("initialize end")));
    }

    private void ready() throws Exception {
        // Counts the broadcast or the Unity message, so the same wait serves both modes.
        waitFor(() -> host.count(READY) + host.count("OnNativeCampaignReady") > 0);
    }

    @Test
    public void startsFromTheCachedConfigElseTheBundledOneAndItsAssetVideo() throws Exception {
        // The first run has no cached config and the server answers 404, so the bundled config is
        // used and b is chosen; the second run seeds a cached config whose serverDomain adds
        // /cached, and the download follows it.
        host(bundled(""));
        start();
        ready();
        assertTrue(mRequests.contains(CONFIG_PATH));
        assertEquals("{\"videoId\":\"b\",\"path\":\"nativeCampaign\\/bundled.mp4\",\"isLocal\":true}", impl.getProperties("menu"));
        assertEquals(0, new NativeCampaignVideo(host.services, new JSONObject(assetVideo()), false).serialize().getLong("lastSeen"));

        host(bundled(""));
        host.storage.setString("nativeCampaignCachedConfig", "{\"serverDomain\":\"" + mBase + "/cached\"}");
        start();
        waitFor(() -> mRequests.contains("/cached" + CONFIG_PATH));
    }

    @Test
    public void downloadsTheSessionConfigAndItsVideoThenShowsClicksAndHides() throws Exception {
        String server = "{\"hideBanners\":true,\"content\":[{\"videoId\":\"v1\",\"bundleId\":\"com.example.one\",\"videoFileName\":\"v1.mp4\","
                + "\"videoUrl\":\"" + mBase + "/v1.zip\",\"impressionUrl\":\"" + mBase + "/impression\",\"trackingUrl\":\"" + mBase + "/track\"}]}";
        mFiles.put(CONFIG_PATH, server.getBytes());
        serveVideo("v1");
        host("{\"serverDomain\":\"" + mBase + "\"}");
        host.services.addService(AppsFlyer.class, new AppsFlyer() { });
        host.services.addService(PopupNotifier.class, (action, requester) -> host.events.add(action + " " + requester));
        start();
        ready();
        String cached = new JSONObject(server).toString();
        // Both sides go through the same JSONObject round trip, so formatting in the served text
        // does not affect the match.
        waitFor(() -> cached.equals(host.storage.getString("nativeCampaignCachedConfig")));

        JSONObject properties = new JSONObject(impl.getProperties("menu"));
        // Downloaded videos live under the cache directory in ttp/nativeCampaign/<videoId>, and
        // their path is absolute, unlike the asset path.
        String folder = host.activity.getCacheDir() + "/ttp/nativeCampaign/v1";
        assertEquals(folder + "/v1.mp4", properties.getString("path"));
        assertFalse(properties.getBoolean("isLocal"));
        // The download thread removes the zip after it reports the video ready.
        waitFor(() -> !new File(folder, "v1.zip").exists());
        assertEquals(Set.of("v1.mp4"), Set.of(new File(folder).list()));

        // The show is expected to increment display_v1 in storage, log one view, pause through the
        // popup notifier, and call the impression URL with the placement as af_adset and the video
        // as af_ad.
        impl.onShown("v1", "menu");
        assertEquals(1, host.storage.getLong("display_v1", 0));
        assertEquals(1, host.count("Promotion Page Ad Unit View"));
        assertEquals(1, host.count("PAUSE NativeCampaignImpl"));
        waitFor(() -> mRequests.contains("/impression?af_adset=menu&af_ad=v1"));

        impl.onClicked("v1");
        assertEquals(1, host.storage.getLong("click_v1", 0));
        assertEquals(1, host.count("Promotion Page Ad Unit Click"));
        // The click opens the tracking URL with the same two query values.
        assertEquals(mBase + "/track?af_adset=menu&af_ad=v1",
                shadowOf(host.activity).getNextStartedActivity().getData().toString());

        impl.onHidden("v1");
        assertEquals(1, host.count("uiInteraction {\"UIAction\":\"Close\""));
        assertEquals(1, host.count("RESUME NativeCampaignImpl"));

        // A new campaign in a later session is ready again; the show above asked for no other.
        mFiles.put(CONFIG_PATH, server.replace("v1", "v3").getBytes());
        serveVideo("v3");
        host.lifeCycle.onPaused();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        host.lifeCycle.onResume();
        waitFor(() -> host.count(READY) == 2);
        TestHost.idle();
        assertEquals(0, host.count("onNativeCampaignRequestShow"));
    }

    @Test
    public void setsUpTheServersCampaignInTheSessionItArrivesBesideABundledVideo() throws Exception {
        String server = "{\"content\":[{\"videoId\":\"v2\",\"videoFileName\":\"v2.mp4\",\"videoUrl\":\"" + mBase + "/v2.zip\"}]}";
        mFiles.put(CONFIG_PATH, server.getBytes());
        serveVideo("v2");
        host("{\"serverDomain\":\"" + mBase + "\",\"content\":[" + assetVideo() + "]}");
        start();
        waitFor(() -> {
            String properties = impl.getProperties("menu");
            return properties != null && properties.contains("\"videoId\":\"v2\"");
        });
        assertEquals(new JSONObject(server).toString(), host.storage.getString("nativeCampaignCachedConfig"));
    }

    @Test
    public void honoursFirstDisplayAtSessionAndShowEveryXDisplays() throws Exception {
        // firstDisplayAtSession 2 keeps the first session empty; in the second, the assertions fix
        // the exact sequence of answers, so inserting or removing any isReady or getProperties
        // call shifts all that follow.
        host(bundled("\"firstDisplayAtSession\":2,\"showEveryXDisplays\":2,"));
        start();
        initialized();
        assertNull(impl.getProperties("menu"));

        host.lifeCycle.onPaused();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        host.lifeCycle.onResume();
        assertTrue(impl.isReady("menu"));
        assertTrue(impl.isReady("menu"));
        assertTrue(impl.getProperties("menu") != null);
        assertFalse(impl.isReady("menu"));
        assertNull(impl.getProperties("menu"));
        assertTrue(impl.getProperties("menu") != null);
    }

    @Test
    public void waitsForConsentAndRemoteConfigThenTellsReadyShowAndHide() throws Exception {
        // Runs twice, with broadcasts and then with Unity; nothing is offered after consent alone,
        // only once the remote config arrives too.
        for (boolean unity : new boolean[] {false, true}) {
            host(bundled(""));
            if (unity) {
                host.useUnity();
            }
            host.usePrivacy(ConsentType.UNKNOWN);
            host.useRemoteConfig();
            host.useBilling(false);
            start();
            initialized();
            assertNull(impl.getProperties("menu"));
            host.privacy.update(ConsentType.PA);
            assertNull(impl.getProperties("menu"));

            host.remoteListener.onRemoteConfigReady(new JSONObject());
            ready();
            assertTrue(impl.isReady("menu"));
            host.noAdsListener.noAdsPurchased(true);
            assertFalse(impl.isReady("menu"));
            TestHost.idle();
            // The events list must equal exactly these three entries in order, so any analytics
            // event or extra message recorded here fails the test.
            assertEquals(unity ? List.of("OnNativeCampaignReady {}", "OnNativeCampaignRequestShow {}", "OnNativeCampaignRequestHide {}")
                    : List.of(READY, "onNativeCampaignRequestShow", "onNativeCampaignRequestHide"), host.events);
        }
    }

    @Test
    public void remoteDisableAdsOrADisabledServerConfigStopsTheCampaign() throws Exception {
        host(bundled(""));
        host.useRemoteConfig();
        start();
        // A remote disableAds makes isReady false even before initialization ends.
        host.remoteListener.onRemoteConfigReady(new JSONObject("{\"disableAds\":true}"));
        assertFalse(impl.isReady("menu"));
        // Waiting lets the first plug-in finish its config download before the served config
        // changes below.
        initialized();

        // The server now answers with a disabled config; the new host reuses the same server,
        // sends a hide request, and still stores that config as the cached one.
        mFiles.put(CONFIG_PATH, "{\"enable\":false}".getBytes());
        host(bundled(""));
        start();
        waitFor(() -> host.count("onNativeCampaignRequestHide") > 0);
        assertFalse(impl.isReady("menu"));
        assertEquals("{\"enable\":false}", host.storage.getString("nativeCampaignCachedConfig"));
    }
}
