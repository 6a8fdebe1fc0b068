/* Stand-in for the SDK core (not in this repo, served by no registry): another plug-in implements this and the host hands it in. */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;

public interface PrivacySettings {
    interface Listener {
        void onConsentUpdate();
    }

    ConsentType getConsent();

    boolean isCcpaJurisdiction();

    String getVersion();

    void addListener(Listener listener);
}
