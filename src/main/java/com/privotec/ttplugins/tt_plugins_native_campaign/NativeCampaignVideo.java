/*
 * Manages one native-campaign video: finds a playable file for the configured video, counts its
 * shows and clicks, and reports them. updateConfig reads the config and calls updateExistOnDisk.
 * That method looks in the app assets root, then assets under nativeCampaign/, then the cache
 * folder, and checks the CRC32 where one is given. videoShouldCache starts downloadVideo when none
 * of these match. getPath must succeed before onShown, onHidden and onClicked, because
 * sendLogEvent parses mFilePathOnDisc and getPath sets mLocation for the events and links.
 * Counters persist in TTPLocalStorage under keys that end in "_" plus the video id, and serialize
 * exports them with the config.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPAppLauncher;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.ZipDecompress;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.Elephant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignVideo {
    /**
     * Keys for the stored counters, and also the property names serialize adds to the exported
     * JSON.
     */
    protected static final String TAG = "NativeCampaignVideo";
    private static final String TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT = "display";
    private static final String TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT = "click";
    private static final String TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN = "lastSeen";
    private static final String TTP_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED = "isInstalled";
    private static final String TTP_NATIVE_CAMPAIGN_VIDEO_EXISTS_ON_DISK = "existsOnDisk";
    /**
     * Action names passed to sendLogEvent; only Impression and Click also produce a promotion-page
     * event.
     */
    private static final String TTP_NATIVE_CAMPAIGN_VIDEO_CLOSE = "Close";
    private static final String TTP_NATIVE_CAMPAIGN_VIDEO_CLICK = "Click";
    private static final String TTP_NATIVE_CAMPAIGN_VIDEO_IMPRESSION = "Impression";
    private final TTPAppInfo mAppInfo;
    private AppsFlyer mAppsFlyer;
    /**
     * Kept so that serialize can copy every original config field, including those this class does
     * not read.
     */
    private JSONObject mConfig;
    /**
     * Seconds since the epoch, not milliseconds, because onShown divides by 1000.
     */
    private long mLastSeen;
    private int mShows;
    private int mClicks;
    private TTPHttpConnectorFactory mConnectorFactory;
    private Elephant mElephant;
    /**
     * Either a path inside the assets (when mIsLocalVideo is true) or an absolute file path in the
     * cache folder; null means no usable video was found.
     */
    private String mFilePathOnDisc;
    private boolean mIsPlaying;
    /**
     * Set by getPath; "NA" stands for a null location and is left out of tracking links.
     */
    private String mLocation;
    private TTPFileUtils mFileUtils;
    private String mRemoteDir;
    private final TTPLocalStorage mLocalStorage;
    private Analytics mAnalytics;
    private final String mStore;
    private String mImpressionUrl;
    private String mTrackingUrl;
    private String mBundleId;
    private String mVideoId;
    private String mFileName;
    private String mVideoUrl;
    private boolean mIsLocalVideo;
    private AssetFileDescriptor mFileAsd;
    /**
     * CRC32 the file must match; 0 disables the check, so any file with the expected name is
     * accepted.
     */
    private long mCrc;

    /**
     * @param serviceMap A service map holding all services required by this class
     * @param config     Json object holding the configuration of the video
     */
    public NativeCampaignVideo(TTPServiceManager.ServiceMap serviceMap, JSONObject config, boolean campaignChanged) {
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mElephant = serviceMap.getService(Elephant.class);
        mAppsFlyer = serviceMap.getService(AppsFlyer.class);
        mAnalytics = serviceMap.getService(Analytics.class);
        mConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        mFileUtils = new TTPFileUtils();
        mRemoteDir = mAppInfo.getCacheDir() + "/ttp/nativeCampaign";
        mStore = "google";
        mConfig = config;
        mIsLocalVideo = false;
        updateConfig(config);
        // Must follow updateConfig, because the storage keys are built from mVideoId, which that
        // call sets.
        mLastSeen = mLocalStorage.getLong(TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN + "_" + mVideoId, 0);
        // When the campaign changed, the counters start at zero in memory only; the stored values
        // are overwritten the next time onShown or onClicked writes them.
        if(campaignChanged){
            mShows = 0;
            mClicks = 0;
        }else{
            mShows = (int) mLocalStorage.getLong(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT + "_" + mVideoId, 0);
            mClicks = (int) mLocalStorage.getLong(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT + "_" + mVideoId, 0);

            mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT + "_" + mVideoId, mShows);
            mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT + "_" + mVideoId, mClicks);
        }
    }

    /**
     * Update a video according to a new configuration. Used when video config is updated.
     *
     * @param config Json object holding the configuration of the video
     */
    public void updateConfig(JSONObject config) {
        mConfig = config;
        mBundleId = config.optString("bundleId", null);
        mVideoUrl = config.optString("videoUrl", null);
        mTrackingUrl = config.optString("trackingUrl", null);
        mVideoId = config.optString("videoId", null);
        mFileName = config.optString("videoFileName", null);
        // A missing videoCRC32 yields 0, which makes every CRC comparison below pass.
        mCrc = config.optLong("videoCRC32", 0);
        mImpressionUrl = config.optString("impressionUrl", null);

        // Resolves the file again because the new config may name a different file, id or CRC.
        updateExistOnDisk();
    }


    /**
     * If a file is already present, the callback runs at once on the caller's thread; otherwise it
     * runs later on the download thread.
     */
    public void videoShouldCache(VideoReadyCallback callback) {
        if (updateExistOnDisk() == false) {
            downloadVideo(callback);
        } else {
            callback.onVideoReady(true);
        }
    }

    /**
     * Returns true and records the asset path only when the asset opens and its CRC matches or no
     * CRC is configured; a missing asset throws IOException, which is logged and gives false.
     */
    private boolean checkFileAndUpdate(AssetManager as, String url){
        try {
            if(url != null) {
                InputStream is = as.open(url);

                if (is != null) {
                    long crc = mFileUtils.calcCRC(is);
                    if (mCrc == 0 || mCrc == crc) {
                        Log.v(TAG, "found " + mFileName + " that matches given crc(or crc was not given). will play video from assets.");
                        mFilePathOnDisc = url;
                        mIsLocalVideo = true;
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "failed to get video from assets manager. exception - " + e.getMessage());
        }

        return false;
    }

    /**
     * Update exists on disc param. Used to verify that the video exists according to configuration.
     */
    public boolean updateExistOnDisk() {
        AssetManager as = TTPFileUtils.getAssetManager(mAppInfo.getActivity());
        // Whatever an earlier config found is dropped, so only this config's video is reported.
        mFilePathOnDisc = null;
        mIsLocalVideo = false;

        if(mFileName != null) {
            // The assets root is tried first, then the nativeCampaign/ subfolder, so a bundled
            // copy wins over any downloaded one.
            if(checkFileAndUpdate(as, mFileName) || checkFileAndUpdate(as, "nativeCampaign/" + mFileName)) {
                return true;
            }

            // Downloaded videos are expected at
            // <cacheDir>/ttp/nativeCampaign/<videoId>/<videoFileName>, the folder downloadVideo
            // extracts into.
            String filePath = mRemoteDir + "/" + mVideoId + "/" + mFileName;
            if (mFileUtils.isFileExist(filePath)) {
                long crc = mFileUtils.calcFileCRC(filePath);
                if (mCrc == 0 || mCrc == crc) {
                    mFilePathOnDisc = filePath;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Download the video to disc. Used when video does not exists on disc.
     *
     * @param callback Callback which will be called when download ends.
     */
    public void downloadVideo(final VideoReadyCallback callback) {
        // The network and unzip work runs on a new thread, so the callback is invoked off the
        // calling thread; ret ensures it fires exactly once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                if(mVideoUrl != null) {
                    Uri videoUrl = Uri.parse(mVideoUrl);
                    String pathToFolder = mRemoteDir + "/" + mVideoId;
                    // The archive is saved under its URL's last path segment. For example,
                    // ".../promo.zip" with video id "v1" gives
                    // <cacheDir>/ttp/nativeCampaign/v1/promo.zip, and any text from a '?' onward
                    // is cut.
                    String pathToZip = pathToFolder + "/" + videoUrl.getLastPathSegment();
                    int endOfFileName = pathToZip.indexOf('?');
                    if (endOfFileName != -1) {
                        pathToZip = pathToZip.substring(0, endOfFileName);
                    }

                    // Clearing before recreating the folder removes files from an earlier
                    // download, so the file scan below sees only this archive's contents.
                    mFileUtils.clearDir(pathToFolder);
                    mFileUtils.makeDir(pathToFolder);

                    if (mConnectorFactory.createHttpConnector().startDownload(mVideoUrl, pathToFolder)) {
                        ZipDecompress d = new ZipDecompress(pathToZip, pathToFolder);
                        if (d.unzip()) {
                            File[] files = mFileUtils.listFiles(pathToFolder);
                            if ((files != null) && (files.length > 0)) {
                                // Each .mp4 found overwrites mFilePathOnDisc, so the last one
                                // listed is kept, while the callback reports success on the first
                                // one. Nested .zip files are deleted.
                                for (File file : files) {
                                    if (file.getName().endsWith(".mp4")) {
                                        mFilePathOnDisc = file.getAbsolutePath();
                                        if (ret == false) {
                                            callback.onVideoReady(ret = true);
                                        }
                                    } else if (file.getName().endsWith(".zip")) {
                                        mFileUtils.removeFile(file.getAbsolutePath());
                                    }
                                }
                            }
                        } else {
                            Log.e(TAG, "downloadVideo: failed to unzip video zip");
                        }

                        // The downloaded archive is removed whether or not extraction succeeded.
                        mFileUtils.removeFile(pathToZip);
                    } else {
                        Log.e(TAG, "downloadVideo: failed to download video file");
                    }
                }

                // Covers a null URL, a failed download, a failed unzip and an archive without an
                // .mp4.
                if (ret == false) {
                    callback.onVideoReady(false);
                }
            }
        }).start();
    }

    /**
     * @return Video id of this video, used for identification when configs are updated.
     */
    public String getVideoId() {
        return mVideoId;
    }

    /**
     * @return true of video is playing right now, false otherwise.
     */
    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * Send impression to the given url indicating an impression has been preformed on user's device.
     */
    private void sendAppsFlyerImpression(final String url) {
        // Fire-and-forget request on its own thread; the response is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "sendAppsFlyerImpression url: " + url);
                String res = mConnectorFactory.createHttpConnector().startDownload(url);
                Log.d(TAG, "sendAppsFlyerImpression " + res);
            }
        }).start();
    }

    /**
     * @return serialize action for saving the video state.
     */
    public JSONObject serialize() {
        try {
            // Copying through toString keeps the added fields out of mConfig itself.
            JSONObject o = new JSONObject(mConfig.toString());
            o.put(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT, mClicks);
            o.put(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT, mShows);
            // lastSeen is the time of the last show in seconds, 0 when it was never shown.
            o.put(TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN, mLastSeen);
            // isInstalled is true only when a bundle id is configured, Elephant is available and
            // it reports the app as local.
            if ((mBundleId != null) && (mElephant != null) && mElephant.isLocalApp(mBundleId)) {
                o.put(TTP_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED, true);
            } else {
                o.put(TTP_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED, false);
            }
            // True for an asset video as well as a downloaded one.
            o.put(TTP_NATIVE_CAMPAIGN_VIDEO_EXISTS_ON_DISK, (mFilePathOnDisc != null));
            return o;
        } catch (JSONException e) {
            Log.e(TAG, "failed to create json object. exception - " + e.getMessage());
        }
        return null;
    }

    /**
     * Build url with some tracking fields so we can follow user in AppsFlyer servers
     *
     * @param link Original link without tracking identifiers
     * @return The updated link wit tracking link
     */
    private String buildLink(String link) {
        String ret = null;
        // Returns null when AppsFlyer is not available, whatever the link.
        if (mAppsFlyer != null) {
            ret = AddToLink(link, "advertising_id", "af_adset", "af_ad");
        }

        return ret;
    }

    /**
     * Add tracking fields according to keys given to the given link.
     *
     * @param link          The link to insert the tracking fields to.
     * @param advertId      Name of the advertising id field
     * @param adName        Name of the field holding the show location
     * @param AdgroupName   Name of the field holding the video name
     * @return The updated link wit tracking link
     */
    private String AddToLink(String link, String advertId, String adName, String AdgroupName) {
        if (link != null) {
            String identifierForAdvertising = TTPUtils.getAdvertisingId();
            if (identifierForAdvertising != null) {
                // Each parameter is joined with '?' if the link has none yet, otherwise with '&'.
                // For example, "track" with id "abc", location "menu" and file ".../promo.mp4"
                // becomes "track?advertising_id=abc&af_adset=menu&af_ad=promo".
                link += link.contains("?") ? "&" : "?";
                link += advertId + "=" + identifierForAdvertising;
            }

            if ((mLocation != null) && (mLocation.equals("NA") == false)) {
                link += link.contains("?") ? "&" : "?";
                link += adName + "=" + mLocation;
            }

            if(mFilePathOnDisc != null) {
                String videoName = null;

                // The video name is the text between the last '/' (or the start of the path) and
                // the last '.', so the extension is dropped.
                int substringIndex = mFilePathOnDisc.lastIndexOf("/");
                if(substringIndex < 0){
                    videoName = mFilePathOnDisc.substring(0, mFilePathOnDisc.lastIndexOf("."));
                }else{
                    videoName = mFilePathOnDisc.substring(substringIndex + 1, mFilePathOnDisc.lastIndexOf("."));
                }

                link += !link.contains("?") ? "?" : "&";
                link += AdgroupName + "=" + videoName;
            }
        }

        return link;
    }

    /**
     * Send log event for analytics server
     *
     * @param action The action that triggered this event
     */
    public void sendLogEvent(String action) {
        if (mAnalytics == null) {
            return;
        }

        // Assumes getPath has already found a video; the last path segment works the same for an
        // asset path and a cache path.
        String videoName = Uri.parse(mFilePathOnDisc).getLastPathSegment();

        try {
            JSONObject params = new JSONObject();
            params.put("UIAction", action);
            params.put("UILocation", mLocation);
            params.put("UIName", videoName.substring(0, videoName.lastIndexOf('.')));
            params.put("UIType", "Native");
            params.put("platform", "ANDROID");
            // The uiInteraction event is sent for every action, including Close.
            mAnalytics.logEvent(3, "uiInteraction", params, false, true);
        } catch (JSONException e) {
            Log.e(TAG, "failed to create params json. exception - " + e.getMessage());
        }

        try {
            JSONObject params = new JSONObject();
            params.put("psdk in app location", mLocation);
            params.put("promoted app bundle id", mBundleId);
            params.put("ad unit id", mVideoId);
            params.put("promotion page name", mVideoId);
            params.put("ad unit name", mVideoId);
            params.put("promotion page id", mVideoId);
            params.put("automation mode", "manual");
            params.put("promotion page type", "native_campaign");
            params.put("ad unit type", "native_campaign_video");
            params.put("ad unit creative set", mBundleId);

            String eventType = null;

            // Only Impression and Click map to a promotion-page event; Close sends nothing here.
            if (action.equals(TTP_NATIVE_CAMPAIGN_VIDEO_IMPRESSION)) {
                eventType = "Promotion Page Ad Unit View";
            } else if (action.equals(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK)) {
                eventType = "Promotion Page Ad Unit Click";
            }

            if (eventType != null) {
                mAnalytics.logEvent(1, eventType, params, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the video path according to the where the video is in the device.
     *
     * @param location Location of the show in the code. Will be used in AppsFlyer tracking
     **/
    public String getPath(String location) {

        // On failure, mLocation keeps its previous value.
        if (mFilePathOnDisc == null) {
            Log.e(TAG, "showLocation::show failed, video does not exists on disc");
            return null;
        }

        // The location stored here is used by later show, click and close events and by the
        // tracking links.
        mLocation = location;
        if (location == null) {
            mLocation = "NA";
        }

        return mFilePathOnDisc;
    }

    public void onShown(){
        // Guards against counting a second show before onHidden clears mIsPlaying.
        if (mIsPlaying == true) {
            Log.e(TAG, "showLocation::show failed, video already shown");
            return;
        }

        mIsPlaying = true;
        mShows++;
        mLastSeen = new DateTime().getMillis() / 1000;

        // Counters are written to storage before any reporting, so they persist even if the
        // impression request or the analytics event fails.
        mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT + "_" + mVideoId, mShows);
        mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN + "_" + mVideoId, mLastSeen);

        if (mImpressionUrl != null) {
            sendAppsFlyerImpression(buildLink(mImpressionUrl));
        }

        sendLogEvent(TTP_NATIVE_CAMPAIGN_VIDEO_IMPRESSION);
    }

    public void onHidden(){
        // A Close event is sent only for a show that onShown actually started.
        if(mIsPlaying){
            sendLogEvent(TTP_NATIVE_CAMPAIGN_VIDEO_CLOSE);
        }
        mIsPlaying = false;
    }

    public void onClicked() {
        // Clicks are counted whether or not the video is currently marked as playing.
        mClicks++;
        mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT + "_" + mVideoId, mClicks);

        sendLogEvent(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK);

        // The store launch runs on the UI thread because it needs the activity. The tracking link
        // is built there, using the location from the latest getPath.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TTPAppLauncher appLauncher = new TTPAppLauncher();
                appLauncher.OpenAppImpl(mStore, mBundleId, buildLink(mTrackingUrl), mAppInfo.getActivity());
            }
        });
    }

    public boolean isLocalVideo() {
        return mIsLocalVideo;
    }

    /**
     * Callback used when video was downloaded and ready to use.
     */
    public interface VideoReadyCallback {
        /**
         * @param ret true if video is ready, false otherwise.
         */
        void onVideoReady(boolean ret);
    }
}
