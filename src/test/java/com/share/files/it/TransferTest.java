/*
 * Runs the Send screen, the share service and the Receive screen together and checks a whole
 * transfer: the sender picks media served by FakeMediaProvider, the service asks for a local-only
 * hotspot whose start the test reports through WifiManager's callback, the receiver's scan finds
 * it, the QR password joins it, and the files arrive byte for byte. Helpers play the device: share
 * and startService bring the hotspot up, scanFindsHotspot and joinHotspot drive the receiver's
 * Wi-Fi, and scanQr gives the camera's result. Other tests cover a sender that stops, mobile data
 * held back, leaving while a connect waits, a cancelled scan, and WifiUtils' name and network
 * rules.
 */
package com.share.files.it;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.share.files.it.model.Cache;
import com.share.files.it.p2pmanager.core.P2PManager;
import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.sharethem.ShareService;
import com.share.files.it.sharethem.utils.WifiUtils;
import com.share.files.it.ui.FileSelectActivity;
import com.share.files.it.utils.Constant;
import com.share.files.it.ui.MusicFragment;
import com.share.files.it.ui.ReceiveActivity;
import com.share.files.it.ui.VideoFragment;
import com.share.files.it.view.RandomTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import static com.share.files.it.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Send and Receive: both screens of one app in one JVM, the sender's hotspot, the receiver's
 * Wi-Fi and the camera's QR scan set by the host as shared/ROBOLECTRIC.md describes.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * SSID the reported hotspot gets; it has the AndroidShare_ form that the last test shows
     * WifiUtils accepts.
     */
    private static final String HOTSPOT = "AndroidShare_9876";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Both fields are set by the tests that start them and destroyed in tearDown; a test that ends
     * one itself sets it to null first.
     */
    private ActivityController<ReceiveActivity> receiver;
    private ServiceController<ShareService> service;

    @Before
    public void setUp() throws Exception {
        // FileProvider's root cache would still point at the previous test's storage.
        Host.forgetFileProviderRoots();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Location permission is granted before any screen starts, so the screens find it held
        // from their first check.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Static selection list read by sender, receiver and tests; cleared so no earlier test's
        // picks remain.
        Cache.selectedList.clear();
        // before the sender's hotspot is up, scans find only a neighbour's network
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("HomeWifi", "11:22:33:44:55:66", "[WPA2-PSK-CCMP][ESS]", -70, 2412)));
    }

    @After
    public void tearDown() {
        if (receiver != null) {
            // Destroyed after every test, even a failed one, so the next test starts without them.
            receiver.destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeded by the size, so files of different sizes differ in content and the arrival check
        // compares real bytes.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void idle(Duration time) {
        // Advances the main looper's clock by the given time and runs each task that falls due, so
        // the screens' delayed steps happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static void tap(Fragment page, int position) {
        // Position is the row in the page's rvApplication list, which Host.row lays out first.
        Host.row(page.getView().findViewById(R.id.rvApplication), position).performClick();
    }

    /** The sender shares what it picked: the service runs and the device's hotspot comes up. */
    private void share(FileSelectActivity sender, String password) throws Exception {
        sender.findViewById(R.id.btnSend).performClick();
        // Robolectric records the service start instead of running it, so the intent is taken here
        // and run by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ShareService.class.getName(), started.getComponent().getClassName());
        startService(started, password);
    }

    private void startService(Intent started, String password) throws Exception {
        // create, then one start with start id 1; a later stop command uses id 2.
        service = Robolectric.buildService(ShareService.class, started).create().startCommand(0, 1);
        // WifiManager keeps the local-only hotspot callback in this private field once a hotspot
        // is requested, so this must follow the service start.
        Field field = WifiManager.class.getDeclaredField("mLOHSCallbackProxy");
        field.setAccessible(true);
        Object proxy = field.get(wifi);
        SoftApConfiguration conf = new SoftApConfiguration.Builder().setSsid(HOTSPOT)
                .setPassphrase(password, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        // Reports the hotspot as started with this SSID and password, as the system would.
        proxy.getClass().getMethod("onHotspotStarted", SoftApConfiguration.class).invoke(proxy, conf);
        // Lets the callback's posted work run.
        idle(Duration.ofMillis(100));
    }

    /** The receiver's scan finds the sender's hotspot. */
    private void scanFindsHotspot() {
        ScanResult result = ShadowScanResult.newInstance(HOTSPOT, "aa:bb:cc:dd:ee:ff", "[WPA2-PSK-CCMP][ESS]", -50, 2437);
        // Replaces the neighbour-only results with just the hotspot; idling a second lets the
        // receiver's next scan read them.
        shadowOf(wifi).setScanResults(Arrays.asList(result));
        idle(Duration.ofSeconds(1));
    }

    /** The receiver's Wi-Fi joins the hotspot, whose owner (the sender) is its gateway. */
    private void joinHotspot() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(HOTSPOT);
        // COMPLETED with the hotspot's SSID makes the connection look finished.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // Loopback, since both ends run in this JVM.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Announces the change with a connected Wi-Fi NetworkInfo so receivers of that action run.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        idle(Duration.ofMillis(100));
    }

    private static String decodeQr(ImageView view) throws Exception {
        Bitmap qr = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // ARGB pixels row by row, the layout RGBLuminanceSource reads.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer turns luminance into black and white; decode throws if no QR code is
        // found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    /** The receiver takes the QR code's password from the camera's scan. */
    private void scanQr(String content) {
        // The latest dialog must be the password prompt, whose positive button starts the camera
        // scan.
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        ShadowActivity.IntentForResult scan = shadowOf(receiver.get()).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // Pausing before the result and resuming after matches Android, which delivers an activity
        // result before onResume.
        receiver.pause();
        shadowOf(receiver.get()).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
        receiver.resume();
        // One second lets the receiver act on the password.
        idle(Duration.ofSeconds(1));
    }

    @Test
    public void picksSendOverHotspotAndArriveWhole() throws Exception {
        File clip1 = write(new File(storage, "Movies/clip1.mp4"), 300000);
        File clip2 = write(new File(storage, "Movies/clip2.mp4"), 150000);
        File song = write(new File(storage, "Music/song.mp3"), 80000);
        FakeMediaProvider.videos.clear();
        FakeMediaProvider.audio.clear();
        // Rows use the real MediaStore column names, so the sender's queries find them.
        FakeMediaProvider.add(FakeMediaProvider.videos, MediaStore.Video.Media.DATA, clip1.getPath(), MediaStore.Video.Media._ID, 1L);
        FakeMediaProvider.add(FakeMediaProvider.videos, MediaStore.Video.Media.DATA, clip2.getPath(), MediaStore.Video.Media._ID, 2L);
        FakeMediaProvider.add(FakeMediaProvider.audio, MediaStore.Audio.Media.DATA, song.getPath(),
                MediaStore.Audio.Media.TITLE, "Song", MediaStore.Audio.Media.ALBUM_ID, 7L);
        // Registers the provider under the media authority, so media queries reach these tables.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);

        // the receiver is opened first: it refuses to receive while this app's share service runs
        receiver = Robolectric.buildActivity(ReceiveActivity.class).setup();
        FileSelectActivity sender = Robolectric.buildActivity(FileSelectActivity.class).setup().get();
        // Lets the pages load their lists from the provider.
        idle(Duration.ofMillis(100));
        Fragment videos = null, music = null;
        for (Fragment page : sender.getSupportFragmentManager().getFragments()) {
            if (page instanceof VideoFragment) videos = page;
            if (page instanceof MusicFragment) music = page;
        }
        // Both videos and the song: three picks, as the count text then shows.
        tap(videos, 0);
        tap(videos, 1);
        tap(music, 0);
        assertEquals(3, Cache.selectedList.size());
        assertEquals("3 files selected", ((TextView) sender.findViewById(R.id.tvSelectedCount)).getText().toString());

        share(sender, "secretpw1");
        assertTrue(ShareService.isRunning());
        assertEquals(app.getString(R.string.send_connect_to, HOTSPOT), ((TextView) sender.findViewById(R.id.tvHotspot)).getText().toString());
        // Reading the QR bitmap back checks that it encodes the password given to the hotspot.
        String password = decodeQr(sender.findViewById(R.id.ivQrCode));
        assertEquals("secretpw1", password);

        scanFindsHotspot();
        scanQr(password);
        WifiConfiguration joined = null;
        for (WifiConfiguration conf : wifi.getConfiguredNetworks()) {
            // WifiConfiguration keeps SSIDs and keys in double quotes.
            if (conf.SSID.equals("\"" + HOTSPOT + "\"")) joined = conf;
        }
        assertEquals("\"secretpw1\"", joined.preSharedKey);

        joinHotspot();
        RandomTextView names = receiver.get().findViewById(R.id.randomTextView);
        // Waits up to 10 s for the first name to appear in the RandomTextView.
        waitFor(() -> names.getChildCount() > 0, 10000);
        TextView senderName = (TextView) names.getChildAt(0);
        // Both screens share one app and its prefs, so the name shown is this app's own
        // device_name.
        assertEquals(SAApp.getApp().getPrefs().getStringDetail("device_name"), senderName.getText().toString());
        // The transfer follows this tap; the service stops itself when it ends.
        senderName.performClick();

        File[] sent = {clip1, clip2, song};
        // Up to 20 s for the service to call stopSelf, the sign the send is over.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 20000);
        // after the interstitial step the rate prompt was checked, which keeps its time
        assertFalse(SAApp.getApp().getPrefs().getStringDetail(Constant.PREF_LAST_REVIEW_TIME).isEmpty());
        for (File original : sent) {
            // Each file must arrive unchanged and under its own name in the save folder.
            assertArrayEquals(Files.readAllBytes(original.toPath()),
                    Files.readAllBytes(new File(P2PManager.getSaveDir(), original.getName()).toPath()));
        }
        ListView rows = receiver.get().findViewById(R.id.lvReceive);
        assertEquals(View.VISIBLE, rows.getVisibility());
        for (P2PFileInfo info : Cache.selectedList) {
            // The percents are read from the same static list the sender filled.
            assertEquals(100, info.percent);
        }

        // a finished row opens its file through the provider
        int last = rows.getAdapter().getCount() - 1;
        // performItemClick with a null view still runs the item click listener.
        rows.performItemClick(null, last, last);
        Intent view = shadowOf(receiver.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());
        // Reads the file through the content URI in the intent, so the provider's mapping is
        // checked too.
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Files.readAllBytes(song.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void senderThatStopsEndsTheReceiveWithAbort() throws Exception {
        // Built by hand, so no media provider is needed.
        P2PFileInfo picked = new P2PFileInfo();
        picked.path = write(new File(storage, "Movies/clip.mp4"), 1000).getPath();
        picked.name = "clip.mp4";
        picked.size = 1000;
        picked.type = 2;
        receiver = Robolectric.buildActivity(ReceiveActivity.class).setup();
        Cache.selectedList.add(picked);
        // Starts the service directly, without the Send screen, once the pick is in the cache.
        startService(new Intent(app, ShareService.class), "secretpw1");
        joinHotspot();
        RandomTextView names = receiver.get().findViewById(R.id.randomTextView);
        waitFor(() -> names.getChildCount() > 0, 10000);

        // the sender stops before the receiver accepted
        service.withIntent(new Intent(app, ShareService.class).setAction(ShareService.ACTION_STOP)).startCommand(0, 2);
        // ACTION_STOP, sent as start id 2, makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Nulled so tearDown does not destroy it a second time.
        service = null;
        String alias = SAApp.getApp().getPrefs().getStringDetail("device_name");
        waitFor(() -> receiver.get().isFinishing(), 10000);
        assertTrue(receiver.get().isFinishing());
        // The toast names the sender by the same device_name alias.
        assertEquals(app.getString(R.string.send_abort_self, alias), ShadowToast.getTextOfLatestToast());
    }

    private void assertNoScanReceiver() {
        for (org.robolectric.shadows.ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            // A registered scan-results receiver would mean a scan was started.
            assertFalse(registered.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    @Test
    public void mobileDataOnHoldsTheScanBackWithTheWarning() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDataEnabled(true);
        receiver = Robolectric.buildActivity(ReceiveActivity.class).setup();
        // Four seconds of looper time lets the delayed steps after the start run.
        idle(Duration.ofSeconds(4));

        android.support.v7.app.AlertDialog warning = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sender_data_on_warning),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertNoScanReceiver();

        // the user closes the screen, then turns data off: the closed screen starts no scan
        receiver.pause().stop().destroy();
        // Nulled since it is already destroyed.
        receiver = null;
        shadowOf(phone).setDataEnabled(false);
        // If the closed screen still reacted to the data change, Wi-Fi would be on or a scan
        // receiver registered now.
        idle(Duration.ofSeconds(4));
        assertFalse(wifi.isWifiEnabled());
        assertNoScanReceiver();
    }

    @Test
    public void leavingDuringTheConnectWaitForcesNoConnect() {
        // An open hotspot of the ShareFiles_ kind, which the receiver joins without a password.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("ShareFiles_1234", "aa:bb:cc:dd:ee:01", "[ESS]", -50, 2437)));
        receiver = Robolectric.buildActivity(ReceiveActivity.class).setup();
        idle(Duration.ofSeconds(1));
        // getLastEnabledNetwork gives the last enableNetwork call as a pair; its second value is
        // the disableOthers flag, which must stay false.
        assertFalse(shadowOf(wifi).getLastEnabledNetwork().second);

        receiver.pause().stop().destroy();
        receiver = null;
        // Fifteen seconds covers the connect wait; the destroyed screen must not make a forced
        // enableNetwork call when it ends.
        idle(Duration.ofSeconds(15));
        assertFalse(shadowOf(wifi).getLastEnabledNetwork().second);
    }

    @Test
    public void cancelledQrScanAsksForThePasswordAgain() {
        receiver = Robolectric.buildActivity(ReceiveActivity.class).setup();
        scanFindsHotspot();
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        ShadowActivity.IntentForResult scan = shadowOf(receiver.get()).getNextStartedActivityForResult();
        receiver.pause();
        // A cancelled scan returns an empty intent with RESULT_CANCELED.
        shadowOf(receiver.get()).receiveResult(scan.intent, Activity.RESULT_CANCELED, new Intent());
        receiver.resume();
        idle(Duration.ofSeconds(1));

        // A new prompt dialog, still showing, replaces the one whose button was pressed.
        assertNotSame(prompt, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        scanQr("secretpw1");
        // Only this network was configured, so it is at index 0.
        assertEquals("\"secretpw1\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
    }

    @Test
    public void hotspotNamesAndNetworksAreToldApart() {
        assertTrue(WifiUtils.isShareThemSSID("ShareFiles_1234"));
        // Quoted forms, as WifiInfo reports SSIDs, are accepted too.
        assertTrue(WifiUtils.isShareThemSSID("\"ShareFiles_1234\""));
        assertTrue(WifiUtils.isShareThemSSID("\"AndroidShare_5521\""));
        assertTrue(WifiUtils.isShareThemSSIDofOreoAndAbove("AndroidShare_5521"));
        assertFalse(WifiUtils.isShareThemSSIDofOreoAndAbove("ShareFiles_1234"));
        // A bare prefix with nothing after it, or one with text before it, is rejected.
        assertFalse(WifiUtils.isShareThemSSID("AndroidShare_"));
        assertFalse(WifiUtils.isShareThemSSID("MyAndroidShare_12"));
        assertFalse(WifiUtils.isShareThemSSID("HomeWifi"));
        assertFalse(WifiUtils.isShareThemSSID("<unknown ssid>"));

        // A result whose capabilities list no security, only [ESS], counts as open.
        assertTrue(WifiUtils.isOpenWifi(ShadowScanResult.newInstance("ShareFiles_1", "aa:bb:cc:dd:ee:01", "[ESS]", -50, 2437)));
        assertFalse(WifiUtils.isOpenWifi(ShadowScanResult.newInstance("AndroidShare_1", "aa:bb:cc:dd:ee:02", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));

        // an open hotspot is joined without a key, an Android 8+ one with the QR code's password
        assertTrue(WifiUtils.connectToOpenWifi(wifi, "ShareFiles_1234", true, ""));
        assertTrue(WifiUtils.connectToOpenWifi(wifi, HOTSPOT, false, "secretpw1"));
        for (WifiConfiguration conf : wifi.getConfiguredNetworks()) {
            boolean open = conf.SSID.equals("\"ShareFiles_1234\"");
            // The open network uses key management NONE and has no key; the other has its password
            // in quotes.
            assertEquals(open, conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
            assertEquals(open ? null : "\"secretpw1\"", conf.preSharedKey);
        }
        assertEquals(2, wifi.getConfiguredNetworks().size());
        // Removal takes the quoted SSID and leaves the other network in place.
        WifiUtils.removeWifiNetwork(wifi, "\"ShareFiles_1234\"");
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }
}
