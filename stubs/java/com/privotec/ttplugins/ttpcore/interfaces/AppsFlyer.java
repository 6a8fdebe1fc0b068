/* Stand-in for the SDK core (not in this repo, served by no registry): another plug-in implements this and the host hands it in. */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface AppsFlyer {
}
