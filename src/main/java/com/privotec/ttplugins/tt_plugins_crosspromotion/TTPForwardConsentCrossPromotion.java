/*
 * Keeps one shared object that remembers the last consent choice, applies it to Chartboost's
 * personal-data consent, and reports it to an analytics sink as a "forwardConsentMode" event.
 * Callers enter through setConsent, which calls setConsetChartboost, which in turn calls
 * forwardConsentMode. The field mConsentMode is the only state the calls share, and it lets
 * repeated calls with an unchanged choice skip the SDK call and the event.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

import android.content.Context;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPForwardConsentCrossPromotion {

    private static final String TAG = TTPForwardConsentCrossPromotion.class.getSimpleName();

    private static TTPForwardConsentCrossPromotion instance;
    /**
     * Holds -1 until the first setConsent call, then 1 for granted or 0 for denied.
     */
    private int mConsentMode = -1;

    private TTPForwardConsentCrossPromotion() {
    }

    /**
     * Creates the instance lazily; the second null check inside the lock stops two threads that
     * both saw null from each making an instance.
     */
    public static TTPForwardConsentCrossPromotion sharedInstance() {
        if (instance == null) {
            synchronized (TTPForwardConsentCrossPromotion.class) {
                if (instance == null) {
                    instance = new TTPForwardConsentCrossPromotion();
                }
            }
        }
        return instance;
    }
    protected void setConsent(final Context context, final boolean gotConsent, final boolean isUA, final String privacyPolicyLink, boolean isInEU, Analytics analytics) {
        // Skip when a consent mode was already set and it has not changed
        if (mConsentMode != -1) {
            // Example: with 1 stored, gotConsent true returns early, while gotConsent false goes
            // on and stores 0.
            boolean isConsentModeAllowed = mConsentMode == 1;
            if (isConsentModeAllowed == gotConsent) {
                Log.d(TAG, "setConsent No need to set consent - consent has not changed.");
                return;
            }
        }
        // Stored before Chartboost is called, so the next call compares against this choice.
        mConsentMode = gotConsent ? 1 : 0;
        setConsetChartboost(context, gotConsent, isUA, isInEU, analytics);
    }

    private void setConsetChartboost(Context context, boolean gotConsent, boolean isUA, boolean isInEU, Analytics analytics) {
        Log.d(TAG, "setConsetChartboost gotConsent " + (gotConsent?"YES":"NO") + " isUA " + (isUA?"YES":"NO"));
        // Only gotConsent picks the Chartboost value; isUA and isInEU reach only the logged event.
        Chartboost.setPIDataUseConsent(context, gotConsent ? Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL : Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
        forwardConsentMode(analytics, "chartboost", isUA, gotConsent, isInEU);
    }

    private void forwardConsentMode(Analytics analytics, String adNetwork, boolean isUA, boolean requestPersonalizedAds, boolean isInEU) {
        if (analytics != null) {
            try {
                JSONObject parameters = new JSONObject();
                parameters.put("adNetwork", adNetwork);
                parameters.put("isConsentRequired", isInEU);
                parameters.put("isUnderAge", isUA);
                parameters.put("requestPersonalizedAds", requestPersonalizedAds);
                // Sent only when analytics is non-null; if building the JSON throws, the trace is
                // printed and no event goes out.
                analytics.logEvent(1L, "forwardConsentMode", parameters, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
