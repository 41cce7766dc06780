/*
 * Stand-in for an ad SDK that no package registry serves: only the members this app calls. It never
 * fills: a load reports its failure to the listener, on the main thread.
 */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }

    public void didCloseInterstitial(String location) {
    }

    public void didClickInterstitial(String location) {
    }

    public void didDismissInterstitial(String location) {
    }

    public void didCacheInterstitial(String location) {
    }
}
