/* Stand-in for the SDK core (not in this repo, served by no registry): another plug-in implements this and the host hands it in. */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;

public interface Billing {
    boolean isNoAdsItemPurchased();

    void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener);
}
