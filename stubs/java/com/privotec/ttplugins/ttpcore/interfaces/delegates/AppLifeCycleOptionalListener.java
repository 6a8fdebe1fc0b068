/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

import com.privotec.ttplugins.ttpcore.TTPSessionMgr;

/** Life cycle callbacks with no-op defaults; onBackPressed answers false when it consumed the press. */
public class AppLifeCycleOptionalListener {
    public void onResume(TTPSessionMgr.SessionState sessionState) {
    }

    public void onPaused() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public boolean onBackPressed() {
        return true;
    }
}
