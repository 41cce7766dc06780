/* Ad SDK stand-in (no registry serves it), called members only: never fills, loads fail on the main thread. */
package com.startapp.android.publish.adsCommon;

public class Ad {
}
