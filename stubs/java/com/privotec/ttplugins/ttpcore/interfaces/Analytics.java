/* Stand-in for the SDK core (not in this repo, served by no registry): another plug-in implements this and the host hands it in. */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

public interface Analytics {
    void logEvent(long eventType, String eventName, JSONObject eventParams, boolean timed, boolean ttpInternal);
}
