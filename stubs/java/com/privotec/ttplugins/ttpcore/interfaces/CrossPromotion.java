/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore.interfaces;

/** What the host calls on the cross-promotion plug-in. */
public interface CrossPromotion {
    boolean show(String location);

    boolean isReady();
}
