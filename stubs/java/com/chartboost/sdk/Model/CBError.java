/* Ad SDK stand-in (no registry serves it), called members only: never fills, loads fail on the main thread. */
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {
        NO_AD_FOUND
    }
}
