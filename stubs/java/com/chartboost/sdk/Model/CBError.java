/*
 * Stand-in for an ad SDK that no package registry serves: only the members this app calls. It never
 * fills: a load reports its failure to the listener, on the main thread.
 */
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {
        NO_AD_FOUND
    }
}
