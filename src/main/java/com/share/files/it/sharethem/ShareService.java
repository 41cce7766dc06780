/*
 * Runs a share as a started service. onCreate sets running and asks for the hotspot. Once the
 * hotspot is up, the service records its name and password and sends Cache.selectedList to every
 * receiver that connects. Each state change posts a FileTransferEvent so screens can reread the
 * static getters. It stops after the first completed send, on hotspot or port failure, or on an
 * ACTION_STOP start; onDestroy then clears the statics and shuts the network down.
 */
package com.share.files.it.sharethem;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.share.files.it.R;
import com.share.files.it.SAApp;
import com.share.files.it.model.Cache;
import com.share.files.it.model.FileTransferEvent;
import com.share.files.it.p2pmanager.accesspoint.AccessPointManager;
import com.share.files.it.p2pmanager.communicator.SendFile_Callback;
import com.share.files.it.p2pmanager.core.P2PManager;
import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.p2pmanager.model.P2PNeighbor;
import com.share.files.it.utils.Constant;
import com.share.files.it.utils.NetworkUtils;
import com.share.files.it.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Shares the files in Cache.selectedList: brings the hotspot up, sends to each receiver that joins,
 * and stops itself and the hotspot when a transfer ends or it is told to stop.
 */
public class ShareService extends Service implements AccessPointManager.OnWifiApStateChangeListener, SendFile_Callback {

    public static final String ACTION_STOP = "com.share.files.it.STOP_SHARING";

    /**
     * Static so screens can read the state without binding; onBind returns null.
     */
    private static boolean running;
    private static String hotspotName;
    private static String hotspotPassword;
    private AccessPointManager accessPointManager;
    private P2PManager p2PManager;

    public static boolean isRunning() {
        return running;
    }

    public static String getHotspotName() {
        return hotspotName;
    }

    /** Null for an open hotspot. */
    public static String getHotspotPassword() {
        return hotspotPassword;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        accessPointManager = new AccessPointManager(this, this);
        accessPointManager.startWifiAp();
        // Tells screens the share is running before the hotspot is up.
        EventBus.getDefault().post(new FileTransferEvent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the stop action has an effect; other starts keep the service as it is.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
        }
        // If the system kills it, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onWifiStateChanged(int state) {
        if (state == AccessPointManager.WIFI_AP_STATE_ENABLED) {
            hotspotName = accessPointManager.getWifiApSSID();
            hotspotPassword = accessPointManager.getWifiApPassword();
            P2PNeighbor me = new P2PNeighbor();
            me.alias = SAApp.getApp().getPrefs().getStringDetail(Constant.DEVICE_NAME);
            me.ip = NetworkUtils.getLocalIp(this);
            p2PManager = new P2PManager(this);
            // No neighbor callback; P2PManager checks for null before calling one.
            p2PManager.start(me, null);
            // The array holds the same P2PFileInfo objects as the list, so progress written during
            // sending shows in the list's rows; files added later are not offered.
            p2PManager.sendFile(Cache.selectedList.toArray(new P2PFileInfo[0]), this);
            EventBus.getDefault().post(new FileTransferEvent());
        } else if (state == AccessPointManager.WIFI_AP_STATE_FAILED) {
            ToastUtils.showTextToast(this, getString(R.string.wifi_hotspot_fail));
            stopSelf();
        }
    }

    @Override
    public void BeforeSending(P2PNeighbor to) {
        EventBus.getDefault().post(new FileTransferEvent());
    }

    @Override
    public void OnSending(P2PFileInfo info) {
        EventBus.getDefault().post(new FileTransferEvent());
    }

    @Override
    public void AfterSending(P2PNeighbor to) {
        ToastUtils.showTextToast(this, getString(R.string.file_send_completed, to.alias));
        // The first completed send ends the service, which also closes the connections to any
        // other receivers.
        stopSelf();
    }

    @Override
    public void AbortSending(P2PNeighbor to) {
        // No receiver means the port could not be opened: nothing can be shared.
        if (to == null) {
            stopSelf();
        } else {
            // One receiver dropping leaves the share open for others.
            EventBus.getDefault().post(new FileTransferEvent());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        hotspotName = null;
        hotspotPassword = null;
        if (p2PManager != null) {
            // The transfer is stopped before the hotspot goes down; p2PManager is still null if
            // the hotspot never came up.
            p2PManager.stop();
        }
        accessPointManager.stopWifiAp();
        EventBus.getDefault().post(new FileTransferEvent());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
