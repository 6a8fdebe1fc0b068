/* Stand-in for the SDK core (not in this repo, served by no registry): another plug-in implements this and the host hands it in. */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPUnityMessenger {
    void unitySendMessage(String message, String data);
}
