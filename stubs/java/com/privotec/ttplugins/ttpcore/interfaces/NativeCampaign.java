/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore.interfaces;

/** What the host calls on the native campaign plug-in. */
public interface NativeCampaign {
    String getProperties(String placementName);

    boolean isReady(String placementName);

    void onShown(String videoId, String location);

    void onHidden(String videoId);

    void onClicked(String videoId);
}
