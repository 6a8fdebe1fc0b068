/* Stand-in for the Chartboost SDK (an ad service, served by no registry here): a plain stand-in that lets the project run. */
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {
        INTERNAL, INVALID_RESPONSE, NO_HOST_ACTIVITY, NO_AD_FOUND, SESSION_NOT_STARTED, TOO_MANY_CONNECTIONS,
        ASSETS_DOWNLOAD_FAILURE, ERROR_CREATING_VIEW, ERROR_DISPLAYING_VIEW, ERROR_PLAYING_VIDEO,
        FIRST_SESSION_INTERSTITIALS_DISABLED, IMPRESSION_ALREADY_VISIBLE, VIDEO_ID_MISSING, VIDEO_UNAVAILABLE,
        WRONG_ORIENTATION
    }
}
