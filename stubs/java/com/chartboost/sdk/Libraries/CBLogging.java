/* Stand-in for the Chartboost SDK (an ad service, served by no registry here): a plain stand-in that lets the project run. */
package com.chartboost.sdk.Libraries;

public class CBLogging {
    public enum Level { NONE, INTEGRATION, ALL }
}
