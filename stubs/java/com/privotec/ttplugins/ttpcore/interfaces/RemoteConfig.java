/* Stand-in for the SDK core (not in this repo, served by no registry): another plug-in implements this and the host hands it in. */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

import java.util.Set;

public interface RemoteConfig {
    interface Listener {
        void onRemoteConfigReady(JSONObject configuration);
    }

    boolean isEnabled();

    void addListener(Listener listener);

    void addListener(Listener listener, Set<String> keys);
}
