/*
 * Picks one interstitial ad network for this screen from stored preferences, loads an ad during
 * onCreate, and shows it when showAdOnClick is called. If no ad is ready, or no network matches,
 * initNext runs at once; after an ad is dismissed, the network's listener (or onResume) calls
 * initNext instead. Subclasses override initNext to continue their own flow after the ad step.
 * Chartboost lifecycle hooks are forwarded from every activity lifecycle method. Each network's
 * callbacks are reported through sendScreenView, using screenTag as the prefix.
 */
package com.share.files.it.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.share.files.it.SAApp;
import com.share.files.it.utils.LogTag;
import com.share.files.it.utils.Prefs;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class BaseAdOnClickActivity extends AppCompatActivity {

    /**
     * These three Admob flags are shared by onResume and mAdmobInterstitialAdListener. Between
     * them they make initNext run after the ad closes, whether the close comes before or after the
     * activity resumes.
     */
    public boolean isAdmobAdOpened = false;
    public boolean isAdmobAdClosed = false;
    public boolean isOnResumeCalled = false;
    /**
     * Set when a Facebook interstitial is shown. onResume and onInterstitialDismissed both check
     * it before calling initNext.
     */
    private boolean isFacebookAdDisplayed = false;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    private StartAppAd startAppAd;
    private InterstitialAd facebookInterstitialAd;
    /**
     * Suffix for every preference key read here, so the active network is read from
     * "active_publisher_Other".
     */
    private String location = "Other";
    /**
     * Prefix for each analytics event name, e.g. "QuizAd onAdClosed".
     */
    private String screenTag = "QuizAd ";

    /**
     * Becomes true only in didCacheInterstitial. showAdOnClick needs it before it shows a
     * Chartboost ad.
     */
    public boolean isChartBoostAdLoaded = false;
    /**
     * When true, each dismissal callback loads a fresh interstitial, so the screen can show more
     * than one ad per creation.
     */
    public boolean shouldLoadAdAfterClose = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup must run before any call to showAdOnClick, because only this path creates the
        // Admob and Facebook ad objects.
        checkActiveAdPlatform();
    }

    /**
     * Only the first matching network in this else-if chain is set up. If the stored value matches
     * none of them, no ad object is created, and requestNewInterstitial does nothing.
     */
    public void checkActiveAdPlatform() {
        if (isChartBoostActive(location)) {
            // Chartboost takes two credentials: the ad unit id preference serves as the app id,
            // and the signature preference supplies the second.
            Chartboost.startWithAppId(this,getAdUnitId(location),getAdUnitSignature(location));
            Chartboost.onCreate(this);
        } else if (isAdmobActive(location)) {
            // Clears state left over from an earlier ad before the new Admob interstitial is wired
            // to its listener.
            isAdmobAdOpened = false;
            isAdmobAdClosed = false;
            mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getAdUnitId(location));
            mInterstitialAd.setAdListener(mAdmobInterstitialAdListener);
        } else if (isStartAppActive(location)) {
            StartAppSDK.init(this, getAdUnitId(location), false);
            StartAppAd.disableSplash();
        } else if (isFacebookActive(location)) {
            facebookInterstitialAd = new InterstitialAd(this, getAdUnitId(location));
            facebookInterstitialAd.setAdListener(mFBAdListener);
        }

        // Starts the first load right after setup, so an ad may be ready by the time showAdOnClick
        // is called.
        requestNewInterstitial();
    }

    public Prefs getAppPrefs() {
        return getApp().getPrefs();
    }

    public SAApp getApp() {
        return SAApp.getApp();
    }

    /**
     * Each is...Active check is an exact, case-sensitive comparison of the stored publisher name,
     * so "admob" would not match "Admob".
     */
    public boolean isChartBoostActive(String adLocation) {
        if (getAppPrefs().getStringDetail("active_publisher_" + adLocation).equals("Chartboost")) {
            return true;
        }
        return false;
    }

    public boolean isAdmobActive(String adLocation) {
        if (getAppPrefs().getStringDetail("active_publisher_" + adLocation).equals("Admob")) {
            return true;
        }
        return false;
    }

    public boolean isStartAppActive(String adLocation) {
        if (getAppPrefs().getStringDetail("active_publisher_" + adLocation).equals("StartApp")) {
            return true;
        }
        return false;
    }

    public boolean isFacebookActive(String adLocation) {
        if (getAppPrefs().getStringDetail("active_publisher_" + adLocation).equals("Facebook")) {
            return true;
        }
        return false;
    }

    /**
     * Reads the id stored under "publisher_ad_unit_id_" plus the location, and logs it before
     * returning it.
     */
    public String getAdUnitId(String adLocation) {
        String adUID = getAppPrefs().getStringDetail("publisher_ad_unit_id_" + adLocation);

        LogTag.v("getAdUnitId " + adUID);
        return adUID;
    }

    public String getAdUnitSignature(String adLocation) {
        return getAppPrefs().getStringDetail("publisher_ad_signature_" + adLocation);
    }

    /**
     * Follows the same network order as checkActiveAdPlatform, so the object it loads is the one
     * set up there.
     */
    public void requestNewInterstitial() {
        if (isChartBoostActive(location)) {
            // Chartboost caches under the location "Default", and showAdOnClick shows from that
            // same location.
            Chartboost.cacheInterstitial("Default");
            Chartboost.setDelegate(chartboostDelegate);
        } else if (isAdmobActive(location)) {
            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            // The test device is registered only in debug builds.
            if (SAApp.isDebug) {
                requestBuilder.addTestDevice("46FCACCC96422E60F55D65B69FF791F5");
            }
            AdRequest adRequest = requestBuilder.build();
            mInterstitialAd.loadAd(adRequest);
        } else if (isStartAppActive(location)) {
            // A new StartAppAd is built for each request. Once it loads, mStartAppAdListener shows
            // it.
            startAppAd = new StartAppAd(this);
            startAppAd.loadAd(mStartAppAdListener);
        } else if (isFacebookActive(location)) {
            facebookInterstitialAd.loadAd();
        }
    }

    /**
     * onStart, onResume, onPause, onStop and onDestroy each forward to Chartboost after the
     * superclass call.
     */
    @Override
    public void onStart() {
        super.onStart();
        Chartboost.onStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Chartboost.onResume(this);
        // Runs initNext when the user comes back after a Facebook ad was shown, and clears the
        // flag so a later dismissal does not run it again.
        if (isFacebookAdDisplayed) {
            isFacebookAdDisplayed = false;
            initNext();
        }

        // If Admob reported a close before this resume, initNext runs here. If the ad is only
        // open, the resume is recorded so that onAdClosed calls initNext.
        if(isAdmobAdClosed) {
            //Show another ad, or go to the next thing.
            isAdmobAdClosed = false;
            initNext();
        } else if(isAdmobAdOpened) {
            //The user clicked on the ad; let onAdClosed continue once it fires.
            isOnResumeCalled = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Chartboost.onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Chartboost.onStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Chartboost.onDestroy(this);
    }

    @Override
    public void onBackPressed() {
        // When Chartboost reports that it handled the back press, the activity's default back
        // action is skipped.
        if (Chartboost.onBackPressed()) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each branch needs both the active network and a ready ad. Because of the short-circuit,
     * isLoaded, isReady or isAdLoaded is only called on the object that checkActiveAdPlatform
     * created.
     */
    public void showAdOnClick() {
        if (isChartBoostActive(location) && isChartBoostAdLoaded) {
            // The Chartboost show call is posted to the UI thread, so this method may be called
            // from another thread for Chartboost.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Chartboost.showInterstitial("Default");
                }
            });
        } else if (isAdmobActive(location) && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else if (isStartAppActive(location) && startAppAd.isReady()) {
            startAppAd.showAd();
        } else if (isFacebookActive(location) && facebookInterstitialAd.isAdLoaded()) {
            facebookInterstitialAd.show();
        } else {
            initNext();
        }
    }

    /**
     * Empty hook called once the ad step is over. Subclasses override it with what should happen
     * next.
     */
    public void initNext() {

    }

    /************************************************************************************************
     ***********************************Admob Code****************************************************
     ************************************************************************************************/
    AdListener mAdmobInterstitialAdListener = new AdListener() {
        // Listener set on the Admob interstitial in checkActiveAdPlatform.
        @Override
        public void onAdClosed() {
            LogTag.v("onAdClosed ");
            getApp().sendScreenView(screenTag + "onAdClosed");
            // The reload starts before the flags below are updated, but onAdLoaded clears both
            // flags again once the new ad arrives.
            if(shouldLoadAdAfterClose) {
                requestNewInterstitial();
            }
            isAdmobAdClosed = true;
            // If no open was seen, or onResume already ran while the ad was open, initNext runs
            // now. Otherwise isAdmobAdClosed stays true and the next onResume calls initNext.
            if (!isAdmobAdOpened) {
                initNext();
            } else if (isOnResumeCalled) {
                isOnResumeCalled = false;
                initNext();
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            LogTag.v("onAdOpened ");
            isAdmobAdOpened = true;
            getApp().sendScreenView(screenTag + "onAdOpened");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            LogTag.v("onAdFailedToLoad ");
            getApp().sendScreenView(screenTag + "onAdFailedToLoad");
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            LogTag.v("onAdLoaded ");
            // A freshly loaded ad starts with no open or close recorded.
            isAdmobAdOpened = false;
            isAdmobAdClosed = false;
            getApp().sendScreenView(screenTag + "onAdLoaded");
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            LogTag.v("onAdLeftApplication");
            // Leaving the app through the ad counts as open, so the close-and-resume handshake
            // above applies to it.
            isAdmobAdOpened = true;
            getApp().sendScreenView(screenTag + "onAdClick");
        }
    };

    /************************************************************************************************
     ***********************************Start App Code****************************************************
     ************************************************************************************************/
    AdEventListener mStartAppAdListener = new AdEventListener() {
        // Listener passed to loadAd in requestNewInterstitial.
        @Override
        public void onReceiveAd(Ad ad) {
            LogTag.v("onReceiveAd ");
            // A StartApp ad is shown as soon as it is received, with the display listener
            // attached; this does not wait for showAdOnClick.
            startAppAd.showAd(mStartAppDisplayListener);
            getApp().sendScreenView(screenTag + "onReceiveAd");
        }

        @Override
        public void onFailedToReceiveAd(Ad ad) {
        }
    };

    //Listeners
    AdDisplayListener mStartAppDisplayListener = new AdDisplayListener() {
        @Override
        public void adHidden(Ad ad) {
            LogTag.v("adHidden ");
            getApp().sendScreenView(screenTag + "adHidden");
            // initNext runs before the optional reload, so the next step starts as soon as the ad
            // is hidden.
            initNext();
            if(shouldLoadAdAfterClose) {
                requestNewInterstitial();
            }
        }

        @Override
        public void adDisplayed(Ad ad) {
            LogTag.v("adDisplayed");
            getApp().sendScreenView(screenTag + "adDisplayed");
        }

        @Override
        public void adClicked(Ad ad) {
            LogTag.v("adClicked");
            getApp().sendScreenView(screenTag + "adClicked");
        }

        @Override
        public void adNotDisplayed(Ad ad) {
            LogTag.v("adNotDisplayed");
            getApp().sendScreenView(screenTag + "adNotDisplayed");
        }
    };

    /************************************************************************************************
     ***********************************Chartboost code****************************************************
     ************************************************************************************************/

    private ChartboostDelegate chartboostDelegate = new ChartboostDelegate() {
        // Delegate set in requestNewInterstitial.
        @Override
        public void didFailToLoadInterstitial(String adLocation, CBError.CBImpressionError error) {
            super.didFailToLoadInterstitial(adLocation, error);

            LogTag.v("didFailToLoadInterstitial " + error);
            // These two error names return before the analytics event. Every other failure is
            // logged and reported.
            if (error != null && error.toString().equals("IMPRESSION_ALREADY_VISIBLE")) {
                return;
            } else if ((error != null && error.toString().equals("ERROR_LOADING_WEB_VIEW"))) {
                return;
            }
            LogTag.v("didFailToLoadInterstitial " + error);
            getApp().sendScreenView(screenTag + "didFailToLoadInterstitial");
        }

        @Override
        public void didCloseInterstitial(String adLocation) {
            super.didCloseInterstitial(adLocation);
            LogTag.v("didCloseInterstitial");
            getApp().sendScreenView(screenTag + "didCloseInterstitial");
        }

        @Override
        public void didClickInterstitial(String adLocation) {
            super.didClickInterstitial(adLocation);
            LogTag.v("didClickInterstitial");
            getApp().sendScreenView(screenTag + "didClickInterstitial");
        }

        @Override
        public void didDismissInterstitial(String adLocation) {
            super.didDismissInterstitial(adLocation);
            LogTag.v("didDismissInterstitial");
            getApp().sendScreenView(screenTag + "didDismissInterstitial");
            // Chartboost continues the flow on dismissal; didCloseInterstitial only reports.
            initNext();
            if(shouldLoadAdAfterClose) {
                requestNewInterstitial();
            }
        }

        @Override
        public void didCacheInterstitial(String adLocation) {
            // Marks the cached ad as ready for showAdOnClick.
            super.didCacheInterstitial(adLocation);
            LogTag.v("didCacheInterstitial ");
            isChartBoostAdLoaded = true;
            getApp().sendScreenView(screenTag + "didCacheInterstitial");
        }
    };

    /************************************************************************************************
     ***********************************Facebook Ad Code****************************************************
     ************************************************************************************************/
    InterstitialAdListener mFBAdListener = new AbstractAdListener() {
        // Listener attached to the Facebook interstitial in checkActiveAdPlatform.
        @Override
        public void onError(com.facebook.ads.Ad ad, AdError error) {
            super.onError(ad, error);

            LogTag.v("onError " + error.getErrorMessage());
            getApp().sendScreenView(screenTag + "onError");
        }

        @Override
        public void onAdLoaded(com.facebook.ads.Ad ad) {
            super.onAdLoaded(ad);

            LogTag.v("onAdLoaded ");
            getApp().sendScreenView(screenTag + "onAdLoaded");
        }

        @Override
        public void onAdClicked(com.facebook.ads.Ad ad) {
            super.onAdClicked(ad);

            LogTag.v("onAdClicked ");
            getApp().sendScreenView(screenTag + "onAdClicked");
        }

        @Override
        public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
            super.onInterstitialDisplayed(ad);

            LogTag.v("onInterstitialDisplayed ");
            getApp().sendScreenView(screenTag + "onInterstitialDisplayed");
            // Later read by onResume and by the dismissal callback to decide whether initNext
            // runs.
            isFacebookAdDisplayed = true;
        }

        @Override
        public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
            super.onInterstitialDismissed(ad);

            LogTag.v("onInterstitialDismissed ");
            getApp().sendScreenView(screenTag + "onInterstitialDismissed");
            // initNext runs only while the flag is still set, that is, if onResume has not already
            // handled this ad.
            if (isFacebookAdDisplayed) {
                initNext();
            }
            if(shouldLoadAdAfterClose) {
                requestNewInterstitial();
            }
        }

        @Override
        public void onLoggingImpression(com.facebook.ads.Ad ad) {
            super.onLoggingImpression(ad);

            LogTag.v("onLoggingImpression ");
            getApp().sendScreenView(screenTag + "onLoggingImpression");
        }
    };
}
