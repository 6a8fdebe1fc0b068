package com.privotec.ttplugins.tt_plugins_native_campaign;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the videos of the current campaign config, prepares them, and chooses the one to play.
 * Videos report ready from their download threads, so the shared state is guarded by this object.
 */
public class NativeCampaignVideoMgr {

    public interface Listener {
        /**
         * @param stateChange true when this is the first video of the current config to be ready.
         */
        void onVideoMgrReady(boolean stateChange);

        /**
         * Called when a new campaign (setConfig with reset) has its list of videos in place, before
         * they are prepared; a local push (no reset) does not call it.
         */
        void onNewConfigSet();
    }

    private final TTPServiceManager.ServiceMap mServiceMap;
    private final Listener mListener;
    private List<NativeCampaignVideo> mVideos = new ArrayList<>();
    private int mReadyCount;
    private boolean mInitialized;

    public NativeCampaignVideoMgr(TTPServiceManager.ServiceMap serviceMap, Listener listener) {
        mServiceMap = serviceMap;
        mListener = listener;
    }

    public synchronized boolean wasInitialized() {
        return mInitialized;
    }

    /**
     * Builds one video per entry. A video already held under the same videoId is kept and updated,
     * unless reset is set, which starts every video anew as a changed campaign.
     */
    public void setConfig(JSONArray content, boolean reset) {
        final List<NativeCampaignVideo> videos = new ArrayList<>();
        synchronized (this) {
            mInitialized = true;
            for (int i = 0; content != null && i < content.length(); i++) {
                JSONObject config = content.optJSONObject(i);
                NativeCampaignVideo video = reset ? null : findVideo(config.optString("videoId", null));
                if (video == null) {
                    video = new NativeCampaignVideo(mServiceMap, config, reset);
                } else {
                    video.updateConfig(config);
                }
                videos.add(video);
            }
            mVideos = videos;
            mReadyCount = 0;
        }
        if (reset) {
            mListener.onNewConfigSet();
        }

        for (NativeCampaignVideo video : videos) {
            video.videoShouldCache(new NativeCampaignVideo.VideoReadyCallback() {
                @Override
                public void onVideoReady(boolean ret) {
                    onVideoPrepared(videos, ret);
                }
            });
        }
    }

    private void onVideoPrepared(List<NativeCampaignVideo> videos, boolean ready) {
        boolean stateChange;
        synchronized (this) {
            // A video of a config that was replaced meanwhile no longer counts.
            if (videos != mVideos) {
                return;
            }
            stateChange = ready && mReadyCount++ == 0;
        }

        if (ready) {
            mListener.onVideoMgrReady(stateChange);
        }
    }

    /**
     * @return among the videos on disk whose app is not installed, the one shown least; the first
     * in config order on a tie, and null when there is none.
     */
    public synchronized String chooseVideoId() {
        String chosenVideoId = null;
        int leastShows = Integer.MAX_VALUE;
        for (NativeCampaignVideo video : mVideos) {
            JSONObject state = video.serialize();
            if (state != null && state.optBoolean("existsOnDisk") && !state.optBoolean("isInstalled")
                    && state.optInt("display") < leastShows) {
                leastShows = state.optInt("display");
                chosenVideoId = video.getVideoId();
            }
        }
        return chosenVideoId;
    }

    public synchronized JSONObject getProperties(String placementName, String videoId) {
        NativeCampaignVideo video = findVideo(videoId);
        String path = video != null ? video.getPath(placementName) : null;
        if (path == null) {
            return null;
        }

        try {
            JSONObject properties = new JSONObject();
            properties.put("videoId", videoId);
            properties.put("path", path);
            properties.put("isLocal", video.isLocalVideo());
            return properties;
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized void onShown(String videoId) {
        NativeCampaignVideo video = findVideo(videoId);
        if (video != null) {
            video.onShown();
        }
    }

    public synchronized void onHidden(String videoId) {
        NativeCampaignVideo video = findVideo(videoId);
        if (video != null) {
            video.onHidden();
        }
    }

    public synchronized void onClicked(String videoId) {
        NativeCampaignVideo video = findVideo(videoId);
        if (video != null) {
            video.onClicked();
        }
    }

    private NativeCampaignVideo findVideo(String videoId) {
        for (NativeCampaignVideo video : mVideos) {
            if (video.getVideoId() != null && video.getVideoId().equals(videoId)) {
                return video;
            }
        }
        return null;
    }
}
