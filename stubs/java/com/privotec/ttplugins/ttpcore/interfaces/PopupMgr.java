/* Stand-in for the SDK core (not in this repo, served by no registry): another plug-in implements this and the host hands it in. */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;

public interface PopupMgr {
    boolean shouldShow(TTPsourceType source);

    void onRequestShow(TTPsourceType source);

    void onShow(TTPsourceType source, String location, String provider);

    void onShowFailed(TTPsourceType source);

    void onClose(TTPsourceType source);
}
