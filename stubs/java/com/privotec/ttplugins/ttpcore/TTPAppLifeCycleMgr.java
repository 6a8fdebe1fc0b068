/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host activity forwards its life cycle here; each registered plug-in hears it. */
public class TTPAppLifeCycleMgr {
    private final TTPSessionMgr mSessionMgr;
    private final List<AppLifeCycleOptionalListener> mListeners = new CopyOnWriteArrayList<>();

    public TTPAppLifeCycleMgr(TTPSessionMgr sessionMgr) {
        mSessionMgr = sessionMgr;
    }

    public void register(AppLifeCycleOptionalListener listener) {
        mListeners.add(listener);
    }

    public void onResume() {
        TTPSessionMgr.SessionState state = mSessionMgr.onResume();
        for (AppLifeCycleOptionalListener listener : mListeners) {
            listener.onResume(state);
        }
    }

    public void onPaused() {
        mSessionMgr.onPaused();
        for (AppLifeCycleOptionalListener listener : mListeners) {
            listener.onPaused();
        }
    }

    /** @return false when a listener consumed the back press. */
    public boolean onBackPressed() {
        boolean ret = true;
        for (AppLifeCycleOptionalListener listener : mListeners) {
            ret &= listener.onBackPressed();
        }
        return ret;
    }
}
