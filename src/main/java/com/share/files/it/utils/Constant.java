/*
 * Shared constants: preference keys, request parameter names, server endpoints and the message
 * codes sent between query callbacks and UI handlers.
 */
package com.share.files.it.utils;

import com.share.files.it.R;
import com.share.files.it.SAApp;

/**
 * 静态变量
 */
public class Constant {

    public static final String PREF_NAME = "interview_app.pref";
    /**
     * TOKEN and PREF_TOKEN share the value "token", as PUBLISHER and API_KEY_PUBLISHER share
     * "publisher", so each pair names the same key.
     */
    public static final String TOKEN = "token";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    /**
     * Set during class initialisation from the app_name string resource, so SAApp.getApp() must
     * already return the application when Constant is first initialised.
     */
    public static final String WIFI_HOT_SPOT_SSID_PREFIX = SAApp.getApp().getString(R.string.app_name);
    public static final String PUBLISHER = "publisher";
    public static final String PREF_ADVERTISER = "advertiser";
    public static final String APP_VERSION = "app_version";
    public static final String APP_VERSION_NAME = "app_version_name";
    public static final String DEVICE_NAME = "device_name";
    public static final String UUID = "uuid";
    public static final String API_KEY_PACKAGE_NAME = "vPackageName";
    public static final String FREE_SERVER = "192.168.43.1";
    public static final String API_KEY_PUBLISHER = "publisher";
    public static final String API_KEY_PUBLISHER_PACKAGE_NAME = "package_name";
    public static final String PREF_PUBLISHER_AD_UNIT_ID = "publisher_ad_unit_id";
    public static final String PREF_LAST_REVIEW_TIME = "last_review_time";
    public static final String PREF_PUBLISHER_AD_UNIT_SIGNATURE = "publisher_ad_signature";
    public static final String PREF_ACTIVE_PUBLISHER = "active_publisher";
    public static final String PREF_TOKEN = "token";



    public static final String REGISTER_URL = "http://api.example/quizapp/apps/index.php/addtoken/save";
    public static final String PUBLISHER_URL = "http://api.example/quizapp/apps/index.php/publisher/get";
    public static final String ADVERTISER_API_URL = "http://api.example/quizapp/apps/index.php/packages/get";

    /**
     * VideoFragment's query callback sends PICTURE_OK and its handler switches on it.
     */
    public interface MSG {
        int PICTURE_OK = 0;
        int APP_OK = 1;
    }


}
