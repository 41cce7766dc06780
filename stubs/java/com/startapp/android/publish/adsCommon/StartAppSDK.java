/* Ad SDK stand-in (no registry serves it), called members only: never fills, loads fail on the main thread. */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
