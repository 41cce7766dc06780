/*
 * Runs the receiving side of a Wi-Fi file transfer. It turns Wi-Fi off and on again, scans for a
 * sender's hotspot, joins it and then starts a P2PManager that lists and receives the offered
 * files. Control runs from onCreate through initControls, initHotSpot and startSearching
 * (permission and location checks) to startSenderScan. After that, the WifiScanner receiver
 * answers scan results by calling connectToWifi and network changes by calling fetchSenderFiles,
 * which starts the P2P layer once. Connect timeouts run as delayed messages on WifiTasksHandler
 * and mobile-data retries on ScanHandler, both emptied in onDestroy. Offered files live in the
 * static Cache.selectedList, shared by the adapter, the P2P callbacks and the list click handler.
 */
package com.share.files.it.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.share.files.it.R;
import com.share.files.it.SAApp;
import com.share.files.it.adapter.FileTransferAdapter;
import com.share.files.it.model.Cache;
import com.share.files.it.p2pmanager.accesspoint.AccessPointManager;
import com.share.files.it.p2pmanager.communicator.Neighbor_Callback;
import com.share.files.it.p2pmanager.communicator.ReceiveFile_Callback;
import com.share.files.it.p2pmanager.core.P2PManager;
import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.p2pmanager.model.P2PNeighbor;
import com.share.files.it.sharethem.utils.Utils;
import com.share.files.it.sharethem.utils.WifiUtils;
import com.share.files.it.utils.CommonUtils;
import com.share.files.it.utils.LogTag;
import com.share.files.it.utils.NetworkUtils;
import com.share.files.it.utils.ToastUtils;
import com.share.files.it.view.RandomTextView;
import com.share.files.it.view.RippleOutLayout;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ReceiveActivity extends BaseAdOnClickActivity implements AccessPointManager.OnWifiApStateChangeListener {
    /**
     * Preference key holding the wall-clock time of the last accepted connection to a sender
     * network. Together with SYNCTIME it drops repeated network-change broadcasts.
     */
    private static final String LASTCONNECTEDTIME = "LASTCONNECTEDTIME";
    /**
     * Minimum gap in milliseconds between two accepted connection events. A second COMPLETED
     * broadcast 500 ms after the first is ignored because 500 is less than 800.
     */
    private static final Long SYNCTIME = 800L;
    private TextView tvWifiName;
    private ListView lvReceive;
    private RelativeLayout rlReceive;
    private RippleOutLayout rippleOutLayout;
    private AccessPointManager mWifiApManager = null;
    private FileTransferAdapter transferAdapter;
    private WifiManager wifiManager;
    /**
     * SSID of the sender network once it is joined or found connected. disableReceiverMode removes
     * that network again and skips the removal when this is empty.
     */
    private String mConnectedSSID;
    private WifiTasksHandler m_wifiScanHandler;
    /**
     * Two instances of the same receiver class, one registered for scan results and one for
     * network-state changes, so each can be unregistered on its own.
     */
    private WifiScanner mWifiScanReceiver, mNwChangesReceiver;
    /**
     * True once a sender search has started. onResume restarts the search only when this is set,
     * and startSearching clears it when startSenderScan returns false.
     */
    private boolean m_receiver_control;
    private P2PManager p2PManager;
    private String alias;
    private ScanHandler mScanHandler;

    //Random text
    private RandomTextView randomTextView;
    /**
     * Set by AfterReceiving. Until then the back key only shows a confirmation snackbar instead of
     * leaving.
     */
    private boolean isFileTransferCompleted = false;
    /**
     * Records what the retry after the connect timeout returned, so disableReceiverMode picks the
     * matching removal call.
     */
    private boolean m_areOtherNWsDisabled = false;

    private IntentIntegrator qrScan;
    /**
     * Request codes that onRequestPermissionsResult and onActivityResult use to tell apart the
     * permission prompt, the app-details settings screen and the location-settings resolution.
     */
    private final int APP_PERMISSION = 10;
    private final int APP_DETAIL_SETTINGS = 12;
    private final int REQUEST_CHECK_SETTINGS = 14;

    /**
     * Hotspot password read from a scanned QR code. It stays empty until a scan returns content,
     * and an empty value triggers the QR prompt for SSIDs that isShareThemSSIDofOreoAndAbove
     * accepts.
     */
    private String networkPassword = "";
    /**
     * Set while the QR prompt or scanner is open, so repeated scan results or timeouts do not open
     * a second prompt. onActivityResult clears it whether or not the scan returned content.
     */
    private boolean isWaitingForPassword = false;
    private SharedPreferences preferences;
    /**
     * Guards initP2P so the P2P manager is created and started at most once per activity, even
     * though several paths call fetchSenderFiles.
     */
    private boolean isP2PInit = false;
    /**
     * Stops a second mobile-data warning dialog from stacking while the first is still open. The
     * retry timer keeps running meanwhile.
     */
    private boolean isMobileDataDialogShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);
        initControls();
    }

    /**
     * Wires up the views, the QR scanner and the click handlers, then starts the hotspot search.
     * It runs once from onCreate; the P2P manager that the ripple click uses exists only after
     * fetchSenderFiles has run.
     */
    void initControls() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        qrScan = new IntentIntegrator(this);
        qrScan.setOrientationLocked(false);
        // The device name saved in preferences is shown on screen and later passed to the P2P
        // layer as this device's alias.
        alias = SAApp.getApp().getPrefs().getStringDetail("device_name");
        TextView tv = findViewById(R.id.activity_receive_scan_name);
        tv.setText(alias);
        tvWifiName = findViewById(R.id.tvWifiName);
        tvWifiName.setText(getString(R.string.p2p_receiver_scanning_hint));
        rlReceive = findViewById(R.id.rlReceive);
        rlReceive.setVisibility(View.VISIBLE);

        lvReceive = findViewById(R.id.lvReceive);
        // The file list stays hidden until the user taps the sender's name in the random text
        // view.
        lvReceive.setVisibility(View.GONE);
        lvReceive.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps directly into Cache.selectedList, the list the transfer
                // adapter shows. Only files at 100 percent or more are opened, so taps on partial
                // files do nothing.
                P2PFileInfo info = Cache.selectedList.get(position);
                if (info.percent >= 100) {
                    CommonUtils.openFile(ReceiveActivity.this, info);
                }
            }
        });

        rippleOutLayout = findViewById(R.id.rippleOutLayout);
        rippleOutLayout.startRippleAnimation();

        //Random words
        randomTextView = findViewById(R.id.randomTextView);
        randomTextView.setMode(1);
        // Tapping the sender's name accepts the offer: ackReceive lets the P2P layer proceed, and
        // the search views give way to the file list. In the code here a name is added to this
        // view only by QueryReceiving, which runs inside the P2P manager, so p2PManager is set by
        // the time a name can be tapped.
        randomTextView.setOnRippleViewClickListener(new RandomTextView.OnRippleViewClickListener() {
            @Override
            public void onRippleViewClicked(View view) {
                SAApp.getApp().sendScreenView("Receive File ackReceive");
                p2PManager.ackReceive();
                rlReceive.setVisibility(View.GONE);
                tvWifiName.setVisibility(View.GONE);
                lvReceive.setVisibility(View.VISIBLE);
            }
        });
        initHotSpot();
    }

    private void initP2P() {
        p2PManager = new P2PManager(getApplicationContext());
        P2PNeighbor me = new P2PNeighbor();
        me.alias = alias;
        String ip = null;
        // The access-point helper's address is tried first. If it throws or returns empty,
        // NetworkUtils supplies the local IP instead.
        try {
            ip = AccessPointManager.getLocalIpAddress();
        } catch (UnknownHostException e) {
            //Logging exception
            e.printStackTrace();
        }
        me.ip = (TextUtils.isEmpty(ip)) ? NetworkUtils.getLocalIp(getApplicationContext()) : ip;
        // Neighbor events are only logged; the sender reaches the UI through QueryReceiving
        // instead.
        p2PManager.start(me, new Neighbor_Callback() {
            @Override
            public void Neighbor_Found(P2PNeighbor neighbor) {
                LogTag.v("Neighbor Found");
            }

            @Override
            public void Neighbor_Removed(P2PNeighbor neighbor) {
                LogTag.v("Neighbor Removed");
            }
        });
        p2PManager.receiveFile(new ReceiveFile_Callback() {
            @Override
            public boolean QueryReceiving(P2PNeighbor who, P2PFileInfo[] infos) {
                // Each offer adds the sender's alias to the floating text view and, when files are
                // present, appends every offered file to the shared list. The sender is then
                // remembered in Cache.src, and a fresh adapter is set on the list.
                if (who != null) {
                    String senderAlias = who.alias;
                    randomTextView.addKeyWord(senderAlias);
                    randomTextView.show();
                    if (infos != null) {
                        for (P2PFileInfo info : infos) {
                            Cache.selectedList.add(info);
                        }
                        // A repeat offer from the remembered sender (equal object and same alias)
                        // is acknowledged here without waiting for a tap. When Cache.src is null,
                        // as onDestroy leaves it, the offer waits for the user's tap.
                        if (Cache.src != null && who.equals(Cache.src) && who.alias.equals(Cache.src.alias)) {
                            SAApp.getApp().sendScreenView("Receive File ackReceive");
                            p2PManager.ackReceive();
                        }
                        Cache.src = who;
                        // Each offer replaces the previous adapter, and OnReceiving notifies
                        // whichever adapter is current.
                        transferAdapter = new FileTransferAdapter(getApplicationContext());
                        lvReceive.setAdapter(transferAdapter);
                    }
                }
                return false;
            }

            @Override
            public void BeforeReceiving(P2PNeighbor who, P2PFileInfo[] infos) {
                SAApp.getApp().sendScreenView("Receive File Before Receiving");
            }

            @Override
            public void OnReceiving(P2PFileInfo info) {
                // Progress updates are matched against the shared list by equals. With files A and
                // B listed and an update for B at 40, index is 1, so B's percent becomes 40 and
                // the list redraws. An update for a file not in the list is only logged.
                int index = -1;
                if (Cache.selectedList.contains(info)) {
                    index = Cache.selectedList.indexOf(info);
                }
                if (index != -1) {
                    Cache.selectedList.get(index).percent = info.percent;
                    transferAdapter.notifyDataSetChanged();
                } else {
                    LogTag.d("onReceiving index error");
                }
            }

            @Override
            public void AfterReceiving() {
                // Marks the transfer finished so the back key leaves directly, then calls
                // showAdOnClick from the base class.
                ToastUtils.showTextToast(getApplicationContext(), getString(R.string.file_receive_completed));
                isFileTransferCompleted = true;
                SAApp.getApp().sendScreenView("Receive File After Receiving");
                showAdOnClick();
            }

            @Override
            public void AbortReceiving(int reason, String msg) {
                SAApp.getApp().sendScreenView("Receive File Abort Receiving");
                // Only REASON_SENDER_STOPPED shows the abort message and closes the screen. Any
                // other reason just records the screen view.
                if (reason == P2PManager.REASON_SENDER_STOPPED) {
                    ToastUtils.showTextToast(getApplicationContext(), String.format(getString(R.string.send_abort_self), msg));
                    finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Tears down in this order: animation, P2P receive and manager, the shared static cache,
        // then the network receiver. Cache is static, so clearing it keeps this session's files
        // and sender out of the next one.
        super.onDestroy();
        if (rippleOutLayout != null) {
            rippleOutLayout.stopRippleAnimation();
        }
        if (p2PManager != null) {
            p2PManager.cancelReceive();
            p2PManager.stop();
        }
        Cache.src = null;
        Cache.selectedList.clear();
        unRegisterForNwChanges();
        // A pending connect timeout or mobile-data retry must not act for a closed screen.
        if (m_wifiScanHandler != null) {
            m_wifiScanHandler.removeCallbacksAndMessages(null);
        }
        if (mScanHandler != null) {
            mScanHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onWifiStateChanged(int state) {
        if (state == AccessPointManager.WIFI_AP_STATE_ENABLED) {
            //HotSpot start success
            onBuildWifiApSuccess();
        } else if (AccessPointManager.WIFI_AP_STATE_FAILED == state) {
            onBuildWifiApFailed();
        }
    }

    private void onBuildWifiApFailed() {
        ToastUtils.showTextToast(SAApp.getApp(), getString(R.string.wifi_hotspot_fail));
        onBackPressed();
    }

    private void onBuildWifiApSuccess() {
        String apName = mWifiApManager.getWifiApSSID();
        tvWifiName.setText(String.format(getString(R.string.send_connect_to), apName));
    }

    void initHotSpot() {
        // If the share service is running, only a toast is shown, and neither wifiManager nor
        // m_wifiScanHandler is created; the later scan and connect steps use both. Otherwise Wi-Fi
        // is switched off here, and startSenderScan turns it on again before registering the
        // receivers.
        if (Utils.isShareServiceRunning(getApplication())) {
            Toast.makeText(this, "Share mode is active, stop Share service to proceed with Receiving files", Toast.LENGTH_SHORT).show();
        } else {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            m_wifiScanHandler = new WifiTasksHandler(ReceiveActivity.this);
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
            startSearching();
        }
    }

    void startSearching() {
        // Three gates run in order, and each can stop the search and resume it later by calling
        // startSearching again: the location permission (only for target SDK 23 and up), location
        // services, and finally the scan itself.
        if (Utils.getTargetSDKVersion(getApplicationContext()) >= Build.VERSION_CODES.M) {
            if (isLocationPermissionRequired()) {
                return;
            }
        }
        if (!Utils.isLocationServiceEnabled(ReceiveActivity.this)) {
            displayLocationSettingsRequest(ReceiveActivity.this);
            return;
        }
        if (!startSenderScan()) {
            // A false result means the mobile-data path was taken. Clearing the flag keeps
            // onResume from starting a second scan while the ScanHandler retry is pending.
            m_receiver_control = false;
        }
    }

    protected void gotoWifiSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No Wifi listings feature found on this device", Toast.LENGTH_SHORT).show();
        }
    }

    private void disableReceiverMode() {
        // Undoes the connection attempt. It removes the joined sender network (through the call
        // that also re-enables others when the retry disabled them), cancels both connect timeouts
        // and unregisters both receivers. With no SSID recorded, only the cancelling and
        // unregistering happen.
        if (!TextUtils.isEmpty(mConnectedSSID)) {
            if (m_areOtherNWsDisabled) {
                WifiUtils.removeSTWifiAndEnableOthers(wifiManager, mConnectedSSID);
            } else {
                WifiUtils.removeWifiNetwork(wifiManager, mConnectedSSID);
            }
        }
        m_wifiScanHandler.removeMessages(WifiTasksHandler.WAIT_FOR_CONNECT_ACTION_TIMEOUT);
        m_wifiScanHandler.removeMessages(WifiTasksHandler.WAIT_FOR_RECONNECT_ACTION_TIMEOUT);
        unRegisterForScanResults();
        unRegisterForNwChanges();
    }

    private void connectToWifi(String networkSSID) {
        // set when the connection attempt failed and scanning has to restart
        boolean shouldConnect = true;
        // Called from the scan receiver with the first matching SSID. If the device is already on
        // that SSID it goes straight to fetchSenderFiles. Otherwise it enables Wi-Fi and asks
        // WifiUtils to join, passing the QR password for SSIDs that isShareThemSSIDofOreoAndAbove
        // accepts and an empty one for the rest.
        WifiInfo currNw = wifiManager.getConnectionInfo();
        // first check if we are already connected to this network
        unRegisterForScanResults();
        if (currNw.getSSID().equals(networkSSID)) {
            shouldConnect = false;
            LogTag.d("Already connected to ShareThem, add sender Files listing fragment");
            mConnectedSSID = networkSSID;
            tvWifiName.setText(getString(R.string.p2p_receiver_connected_hint, mConnectedSSID));
            fetchSenderFiles();
        } else {
            tvWifiName.setText(getString(R.string.p2p_receiver_connecting_hint, networkSSID));
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            boolean success = true;
            if (WifiUtils.isShareThemSSIDofOreoAndAbove(networkSSID)) {
                //Oreo and above hotspots need the password, read from the sender's QR code
                if (isWaitingForPassword) {
                    LogTag.v("connectToWifi isWaitingForPassword");
                    return;
                }
                if (TextUtils.isEmpty(networkPassword)) {
                    isWaitingForPassword = true;
                    scanForPassword();
                    return;
                }
                success = WifiUtils.connectToOpenWifi(wifiManager, networkSSID, false, networkPassword);
            } else {
                success = WifiUtils.connectToOpenWifi(wifiManager, networkSSID, false, "");
            }
            // shouldConnect now means the join failed. A true success gives false, which arms the
            // 7 second timeout below.
            shouldConnect = !success;
            LogTag.d("connection attempt to ShareThem wifi is " + (success ? "success!!!" : "FAILED..!!!"));
        }
        // A failed join shows a toast and rescans. Every other path reaching this point, including
        // the already-connected case, arms the timeout that carries the SSID to WifiTasksHandler.
        if (shouldConnect) {
            Toast.makeText(this, getString(R.string.p2p_receiver_error_in_connecting, networkSSID), Toast.LENGTH_SHORT).show();
            tvWifiName.setText(getString(R.string.p2p_receiver_scanning_hint));
            startSenderScan();
        } else {
            Message msg = m_wifiScanHandler.obtainMessage(WifiTasksHandler.WAIT_FOR_CONNECT_ACTION_TIMEOUT);
            msg.obj = networkSSID;
            m_wifiScanHandler.sendMessageDelayed(msg, 7000);
        }
    }

    private void promptToConnectManually(final String networkSSID) {
        // Offers the system network picker for the given SSID. Cancel reports the failure and
        // restarts the scan.
        showOptionsDialogWithListners(getString(R.string.p2p_receiver_oreo_msg, networkSSID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(ReceiveActivity.this, "Wifi listings not found on your device!! :(", Toast.LENGTH_SHORT).show();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Toast.makeText(getApplicationContext(), getString(R.string.p2p_receiver_error_in_connecting, networkSSID), Toast.LENGTH_SHORT).show();
                LogTag.e(getString(R.string.p2p_receiver_scanning_hint));
                startSenderScan();
            }
        }, "Settings", "Cancel");
    }

    public void showOptionsDialogWithListners(String msg, DialogInterface.OnClickListener positiveListner, DialogInterface.OnClickListener negativeListner, String positiveBtnText, String negativeBtnText) {
        // Builds a dialog with HTML message text that cannot be cancelled from outside. A null
        // negative listener is replaced by one that cancels the dialog; scanForPassword passes
        // null here.
        AlertDialog.Builder builder = new AlertDialog.Builder(ReceiveActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setMessage(Html.fromHtml(msg));
        builder.setPositiveButton(positiveBtnText, positiveListner);
        if (negativeListner == null) {
            negativeListner = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
        }
        builder.setNegativeButton(negativeBtnText, negativeListner);
        builder.show();
    }

    private boolean startSenderScan() {
        // While mobile data is on, this returns false and retries in 3 seconds through
        // ScanHandler, showing the warning only once until OK is pressed. With mobile data off it
        // turns Wi-Fi on, marks the search active, registers both receivers and schedules the
        // first scan, returning true. Every retry comes back here, so the loop stops only when
        // mobile data is off or onDestroy empties the handler.
        if (Utils.isMobileDataEnabled(ReceiveActivity.this)) {
            LogTag.e("isMobileDataEnabled TRUE");
            if (isMobileDataDialogShowing) {
                scanHandler(3000);
                return false;
            }
            isMobileDataDialogShowing = true;
            showMessageDialogWithListner(getString(R.string.sender_data_on_warning), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    isMobileDataDialogShowing = false;
                    return;
                }
            }, false, false);
            scanHandler(3000);
            return false;
        } else {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            m_receiver_control = true;
            registerAndScanForWifiResults();
            registerForNwChanges();
            return true;
        }
    }

    private void registerAndScanForWifiResults() {
        // Registers the scan-result receiver on every call. unRegisterForScanResults is its
        // counterpart, and the scan itself starts after the 500 ms delay in startWifiScan.
        if (mWifiScanReceiver == null) {
            mWifiScanReceiver = new WifiScanner();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mWifiScanReceiver, filter);
        LogTag.e(getString(R.string.p2p_receiver_scanning_hint));
        startWifiScan();
    }

    private void registerForNwChanges() {
        // Network-state changes let WifiScanner notice when the join completes. onDestroy and
        // disableReceiverMode unregister this receiver.
        if (mNwChangesReceiver == null) {
            mNwChangesReceiver = new WifiScanner();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mNwChangesReceiver, filter);
    }

    private void unRegisterForScanResults() {
        // Stops any pending scan first, then unregisters. unregisterReceiver throws when the
        // receiver is not registered, and the catch turns that into a log line, so onPause and
        // connectToWifi can call this at any point.
        stopWifiScan();
        try {
            if (mWifiScanReceiver != null) {
                unregisterReceiver(mWifiScanReceiver);
            }
        } catch (Exception e) {
            LogTag.d("exception while un-registering wifi changes.." + e.getMessage());
        }
    }

    private void unRegisterForNwChanges() {
        try {
            if (mNwChangesReceiver != null) {
                unregisterReceiver(mNwChangesReceiver);
            }
        } catch (Exception e) {
            LogTag.d("exception while un-registering NW changes.." + e.getMessage());
        }
    }

    private void startWifiScan() {
        tvWifiName.setText(getString(R.string.p2p_receiver_scanning_hint));
        // Replaces any pending scan request with one due in 500 ms, so repeated calls collapse
        // into a single startScan on the handler.
        m_wifiScanHandler.removeMessages(WifiTasksHandler.SCAN_FOR_WIFI_RESULTS);
        m_wifiScanHandler.sendMessageDelayed(m_wifiScanHandler.obtainMessage(WifiTasksHandler.SCAN_FOR_WIFI_RESULTS), 500);
    }

    private void stopWifiScan() {
        if (m_wifiScanHandler != null) {
            m_wifiScanHandler.removeMessages(WifiTasksHandler.SCAN_FOR_WIFI_RESULTS);
        }
    }

    public boolean isLocationPermissionRequired() {
        // Returns true after requesting coarse location when it is missing, so startSearching
        // stops and waits for onRequestPermissionsResult. Returns false when the permission is
        // already granted.
        List<String> permissionsNeeded = new ArrayList();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permissionsNeeded.size() == 0) {
            return false;
        }
        ActivityCompat.requestPermissions(ReceiveActivity.this,
                permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                APP_PERMISSION);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // For this request code, a denied coarse-location result leads to a dialog whose only
        // button opens the app's settings page; returning from there calls startSearching again
        // via onActivityResult. With no denial, including a cancelled request with empty arrays,
        // the search resumes at once.
        switch (requestCode) {
            case APP_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                int count = permissions.length;
                String permissionMessage = "";
                for (int k = 0; k < count; k++) {
                    String permission = permissions[k];
                    int grantResult = grantResults[k];
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        //For Location Permission
                        if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                            permissionMessage = getString(R.string.msg_location_permission);
                        }
                    }
                }
                if (!(TextUtils.isEmpty(permissionMessage))) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(permissionMessage).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", ReceiveActivity.this.getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, APP_DETAIL_SETTINGS);
                            return;
                        }
                    });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                } else {
                    startSearching();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If Wi-Fi is already on a network that isWifiConnectedToSTAccessPoint accepts, scanning
        // stops and the P2P layer starts for that SSID. Otherwise the search restarts only when
        // one was active, which covers coming back from the QR scanner, settings or the network
        // picker.
        if (WifiUtils.isWifiConnectedToSTAccessPoint(getApplicationContext())) {
            unRegisterForScanResults();
            if (!m_receiver_control) {
                m_receiver_control = true;
            }
            WifiInfo info = wifiManager.getConnectionInfo();
            mConnectedSSID = info.getSSID();
            tvWifiName.setText(getString(R.string.p2p_receiver_connected_hint, mConnectedSSID));
            fetchSenderFiles();
        } else if (m_receiver_control) {
            LogTag.e("wifi isn't connected to ShareThem ap, initiating sender search..");
            resetSenderSearch();
        }
    }

    public void resetSenderSearch() {
        startSenderScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the search restart in onResume, so scan broadcasts are never handled while
        // the screen is in the background.
        unRegisterForScanResults();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes that are not its own scan, and those
        // results go to the superclass. The request codes are then checked separately: the
        // app-details screen always restarts the search, and the location-settings resolution
        // restarts it only when the user accepted.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                // A cancelled scan lets the next connect attempt ask for the code again.
                isWaitingForPassword = false;
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
            } else {
                // The QR code carries the hotspot password
                isWaitingForPassword = false;
                // The password is only stored here. The next scan result or connect timeout uses
                // it to join.
                networkPassword = result.getContents();
                LogTag.e("Format " + result.getFormatName());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == APP_DETAIL_SETTINGS) {
            startSearching();
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                startSearching();
            }
        }
    }

    private void displayLocationSettingsRequest(Context context) {
        // Asks Play services whether high-accuracy location settings are met; the intervals only
        // describe the request being checked, and no location updates are started. SUCCESS calls
        // startSearching again. RESOLUTION_REQUIRED opens the system dialog, whose answer returns
        // to onActivityResult as REQUEST_CHECK_SETTINGS. SETTINGS_CHANGE_UNAVAILABLE ends the
        // search with only a log line.
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                // The client is needed for this single check only, so it disconnects as soon as
                // the result arrives.
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        LogTag.d("All location settings are satisfied.");
                        startSearching();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        LogTag.d("Location settings are not satisfied. Show the user a dialog to upgrade location settings ");

                        try {
                            status.startResolutionForResult(ReceiveActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            LogTag.d("PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        LogTag.d("Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    private void fetchSenderFiles() {
        // Starts the P2P layer the first time it runs with mobile data off; later calls do
        // nothing. With mobile data on it returns without setting the guard, so a later network
        // event or onResume can try again.
        if (!isP2PInit) {
            if (Utils.isMobileDataEnabled(ReceiveActivity.this)) {
                return;
            }
            isP2PInit = true;
            initP2P();
        }
    }

    private void scanForPassword() {
        // The OK button launches the QR scanner, whose result returns to onActivityResult.
        // isWaitingForPassword stays set until that result arrives.
        showOptionsDialogWithListners("Scan QR code to connect with SENDER.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                qrScan.initiateScan();
            }
        }, null, getString(R.string.btn_ok), null);
    }

    public void showMessageDialogWithListner(String msg, DialogInterface.OnClickListener listner, boolean addNegativeButton, final boolean finishCurrentActivity) {
        // Shows an OK dialog that cannot be cancelled from outside, unless the activity is already
        // finishing. With addNegativeButton, Cancel either finishes the activity or just
        // dismisses, depending on finishCurrentActivity; startSenderScan passes false for both.
        if (ReceiveActivity.this.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ReceiveActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setMessage(Html.fromHtml(msg));
        builder.setPositiveButton(getString(R.string.btn_ok), listner);
        if (addNegativeButton) {
            builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finishCurrentActivity) {
                        ReceiveActivity.this.finish();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * Delayed retry of startSenderScan while mobile data is on. It holds the activity through a
     * weak reference, so a pending message does not keep a destroyed activity alive, and it
     * ignores the message once the activity is gone.
     */
    static class ScanHandler extends Handler {
        static final int START_SCAN_STATUS = 101;
        WeakReference<ReceiveActivity> mActivity;

        ScanHandler(ReceiveActivity activity) {
            mActivity = new WeakReference<ReceiveActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ReceiveActivity activity = mActivity.get();
            if (activity != null && msg != null) {
                switch (msg.what) {
                    case START_SCAN_STATUS:
                        activity.startSenderScan();
                        break;
                }
            }
        }
    }

    void scanHandler(long timeOut) {
        if (mScanHandler == null) {
            mScanHandler = new ScanHandler(this);
        }
        // Replaces any pending retry, so at most one START_SCAN_STATUS message is queued. Calling
        // this twice within 3 seconds pushes the retry back to 3 seconds after the second call.
        mScanHandler.removeMessages(ScanHandler.START_SCAN_STATUS);
        mScanHandler.sendEmptyMessageDelayed(ScanHandler.START_SCAN_STATUS, timeOut);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar Up arrow goes through the same guarded back handling.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Until AfterReceiving has run, back shows a snackbar whose OK action finishes the
        // activity; after that, back behaves normally.
        if (isFileTransferCompleted) {
            super.onBackPressed();
        } else {
            Snackbar.make(tvWifiName, getResources().getString(R.string.file_transfering_exit), Snackbar.LENGTH_LONG)
                    .setAction(getResources().getString(R.string.btn_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }).show();
        }
    }

    @Override
    public void initNext() {
        // After the base class step, this clears the inherited ad-loaded flag and shows the app's
        // rate dialog.
        super.initNext();
        isChartBoostAdLoaded = false;
        SAApp.getApp().showRateDialog(this, 1);
    }

    /**
     * Runs the delayed Wi-Fi steps on the thread that created it, which is the main thread in
     * initHotSpot. After connectToWifi's 7 second timeout, WAIT_FOR_CONNECT_ACTION_TIMEOUT retries
     * with true as the third argument and queues WAIT_FOR_RECONNECT_ACTION_TIMEOUT 6 seconds
     * later. If the device is still not connected then, the attempt is undone and the user chooses
     * Wi-Fi settings or closing the screen. A successful network event in WifiScanner cancels both
     * timeouts.
     */
    static class WifiTasksHandler extends Handler {
        static final int SCAN_FOR_WIFI_RESULTS = 100;
        static final int WAIT_FOR_CONNECT_ACTION_TIMEOUT = 101;
        static final int WAIT_FOR_RECONNECT_ACTION_TIMEOUT = 102;
        private WeakReference<ReceiveActivity> mActivity;

        WifiTasksHandler(ReceiveActivity activity) {
            mActivity = new WeakReference<ReceiveActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ReceiveActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case SCAN_FOR_WIFI_RESULTS:
                    if (activity.wifiManager != null) {
                        activity.wifiManager.startScan();
                    }
                    break;
                case WAIT_FOR_CONNECT_ACTION_TIMEOUT:
                    // still not connected: retry, this time disabling the other networks
                    LogTag.e("cant connect to sender's hotspot by increasing priority, try the dirty way..");
                    if (!activity.wifiManager.isWifiEnabled()) {
                        activity.wifiManager.setWifiEnabled(true);
                    }
                    if (WifiUtils.isShareThemSSIDofOreoAndAbove((String) msg.obj)) {
                        //Oreo and above hotspots need the password, read from the sender's QR code
                        if (activity.isWaitingForPassword) {
                            LogTag.v("WAIT_FOR_CONNECT_ACTION_TIMEOUT isWaitingForPassword");
                            return;
                        }
                        if (TextUtils.isEmpty(activity.networkPassword)) {
                            activity.isWaitingForPassword = true;
                            activity.scanForPassword();
                            return;
                        }
                        // Whatever this returns is kept for disableReceiverMode, and the reconnect
                        // timeout is queued next either way.
                        activity.m_areOtherNWsDisabled = WifiUtils.connectToOpenWifi(activity.wifiManager, (String) msg.obj, true, activity.networkPassword);
                    } else {
                        activity.m_areOtherNWsDisabled = WifiUtils.connectToOpenWifi(activity.wifiManager, (String) msg.obj, true, "");
                    }
                    Message newMsg = obtainMessage(WAIT_FOR_RECONNECT_ACTION_TIMEOUT);
                    newMsg.obj = msg.obj;
                    sendMessageDelayed(newMsg, 6000);
                    break;
                case WAIT_FOR_RECONNECT_ACTION_TIMEOUT:
                    // Connected in the meantime, so there is nothing to undo and no further
                    // message is queued.
                    if (WifiUtils.isWifiConnectedToSTAccessPoint(activity)) {
                        // already connected, stop any further handling
                        return;
                    }
                    // Skipped while finishing, so no dialog is attached to a closing activity.
                    if (!activity.isFinishing()) {
                        LogTag.e("Even the dirty hack couldn't do it, prompt user to chose it from" +
                                "WIFI settings..");
                        activity.disableReceiverMode();
                        activity.showOptionsDialogWithListners(activity.getString(R.string.p2p_receiver_connect_timeout_error, msg.obj), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.gotoWifiSettings();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        }, "Settings", "Cancel");
                    }
                    break;
            }
        }
    }

    private class WifiScanner extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scan results are ignored once the device is on a sender network. Otherwise the first
            // SSID that isShareThemSSID accepts is joined, provided isShareThemSSIDofOreoAndAbove
            // accepts it or isOpenWifi reports it open. When none qualifies, another scan is
            // scheduled, so the search repeats every 500 ms plus scan time until a sender appears.
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                    && !WifiUtils.isWifiConnectedToSTAccessPoint(getApplicationContext())) {
                boolean found = false;
                WifiManager scanWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> scans = scanWifiManager.getScanResults();
                for (ScanResult scan : scans) {
                    LogTag.d("ScanResult SSID: " + scan.SSID);
                    if (WifiUtils.isShareThemSSID(scan.SSID)) {
                        //Oreo and above hotspots are taken as they are, older ones only when open
                        if (WifiUtils.isShareThemSSIDofOreoAndAbove(scan.SSID) || (WifiUtils.isOpenWifi(scan))) {
                            LogTag.d("signal level: " + scan.level);
                            connectToWifi(scan.SSID);
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    LogTag.e("no ST wifi found, starting scan again!!");
                    startWifiScan();
                }
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Only Wi-Fi changes count. A connection is accepted when the current SSID passes
                // isShareThemSSID, the supplicant state is COMPLETED, and at least SYNCTIME has
                // passed since the last accepted one. For example, a first event with no stored
                // time passes, since now minus 0 is far above 800.
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (ConnectivityManager.TYPE_WIFI == netInfo.getType()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    SupplicantState state = wifiInfo.getSupplicantState();
                    LogTag.d("NETWORK_STATE_CHANGED_ACTION, ssid: " + wifiInfo.getSSID() + ", ap" +
                            " ip: " + WifiUtils.getAccessPointIpAddress(getApplicationContext()) +
                            ", sup " +
                            "state: " + state);
                    if (preferences == null) {
                        preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    }
                    if (WifiUtils.isShareThemSSID(wifiInfo.getSSID())
                            && System.currentTimeMillis() - preferences.getLong(LASTCONNECTEDTIME, 0) >= SYNCTIME
                            && state.equals(SupplicantState.COMPLETED)) {
                        mConnectedSSID = wifiInfo.getSSID();

                        // The join has succeeded, so both fallback timeouts are cancelled before
                        // the P2P layer starts.
                        m_wifiScanHandler.removeMessages(WifiTasksHandler.WAIT_FOR_CONNECT_ACTION_TIMEOUT);
                        m_wifiScanHandler.removeMessages(WifiTasksHandler.WAIT_FOR_RECONNECT_ACTION_TIMEOUT);
                        // commit writes synchronously, so a broadcast arriving right after this
                        // already sees the new timestamp and is held back by SYNCTIME.
                        preferences.edit().putLong(LASTCONNECTEDTIME, System.currentTimeMillis()).commit();
                        tvWifiName.setText(getString(R.string.p2p_receiver_connected_hint, mConnectedSSID));
                        fetchSenderFiles();
                    }
                }
            }
        }
    }
}
