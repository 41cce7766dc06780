/*
 * Stand-in for an ad SDK that no package registry serves: only the members this app calls. It never
 * fills: a load reports its failure to the listener, on the main thread.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
