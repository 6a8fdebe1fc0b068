/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore;

import android.os.SystemClock;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;

/** Counts sessions across launches; a resume after a long time in the background starts a new one. */
public class TTPSessionMgr {
    public enum SessionState { APP_START, NEW_SESSION, RESUME }

    static final long NEW_SESSION_BACKGROUND_MS = 30 * 60 * 1000;
    private static final String SESSION_NUMBER_KEY = "ttpSessionNumber";

    private final TTPLocalStorage mLocalStorage;
    private boolean mStarted;
    private long mPausedAt;

    public TTPSessionMgr(TTPLocalStorage localStorage) {
        mLocalStorage = localStorage;
    }

    public static boolean isNewSession(SessionState state) {
        return state == SessionState.APP_START || state == SessionState.NEW_SESSION;
    }

    public long getSessionNumber() {
        return mLocalStorage.getLong(SESSION_NUMBER_KEY, 0);
    }

    SessionState onResume() {
        SessionState state = !mStarted ? SessionState.APP_START
                : SystemClock.elapsedRealtime() - mPausedAt >= NEW_SESSION_BACKGROUND_MS ? SessionState.NEW_SESSION
                : SessionState.RESUME;
        mStarted = true;
        if (isNewSession(state)) {
            mLocalStorage.setLong(SESSION_NUMBER_KEY, getSessionNumber() + 1);
        }
        return state;
    }

    void onPaused() {
        mPausedAt = SystemClock.elapsedRealtime();
    }
}
