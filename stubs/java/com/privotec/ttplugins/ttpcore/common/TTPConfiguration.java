/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore.common;

import org.json.JSONObject;

/** The host's configuration JSON, one section per plug-in. */
public class TTPConfiguration {
    private final JSONObject mConfiguration;

    public TTPConfiguration(JSONObject configuration) {
        mConfiguration = configuration;
    }

    /** @return the named section, or an empty object when it is absent. */
    public JSONObject getConfiguration(String name) {
        JSONObject section = mConfiguration.optJSONObject(name);
        return section != null ? section : new JSONObject();
    }
}
