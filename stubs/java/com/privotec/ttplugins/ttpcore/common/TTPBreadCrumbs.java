/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

/** Breadcrumbs for crash reports; here they go to the log. */
public class TTPBreadCrumbs {

    public static void writeBreadCrumb(String breadCrumb) {
        Log.i("TTPBreadCrumbs", breadCrumb);
    }
}
