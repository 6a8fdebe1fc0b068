/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

/** Told when the no-ads item is bought or withdrawn. */
public interface TTPNoAdsItemPurchased {
    void noAdsPurchased(boolean purchased);
}
