/*
 * Builds HomeActivity fresh for each test and drives its tiles: each opens its screen, Send and
 * Receive are held back by a warning dialog while mobile data is on, and the rate prompt appears
 * only once its stored time is old enough, its positive button opening the store page.
 */
package com.share.files.it;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.share.files.it.status.activity.StatusHomeActivity;
import com.share.files.it.ui.FileSelectActivity;
import com.share.files.it.ui.HomeActivity;
import com.share.files.it.ui.MainActivity;
import com.share.files.it.ui.ReceiveActivity;
import com.share.files.it.ui.TransferHistoryActivity;
import com.share.files.it.utils.Constant;
import com.share.files.it.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * JUnit creates a new instance per test method, so each test gets its own started Home.
     */
    private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

    private Intent tap(int tile) {
        home.findViewById(tile).performClick();
        // Runs the work the click posted to the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the tap started nothing, which the data warning test checks.
        return shadowOf(home).getNextStartedActivity();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void eachTileOpensItsScreen() {
        int[] tiles = {R.id.llSend, R.id.llReceive, R.id.llShareAPK, R.id.llHistory, R.id.llSaveStatus};
        Class<?>[] screens = {FileSelectActivity.class, ReceiveActivity.class, MainActivity.class,
                TransferHistoryActivity.class, StatusHomeActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            Intent opened = tap(tiles[i]);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // Each opened intent is launched too, so a screen that finishes itself on start fails
            // the check with its class name as message.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screens[i].getName(), screen.isFinishing());
        }
    }

    @Test
    public void mobileDataWarningHoldsBackSendAndReceiveOnly() {
        TelephonyManager phone = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
        // With data on, Send's tap shows the warning and starts nothing, Receive's likewise, while
        // Share APK still opens.
        shadowOf(phone).setDataEnabled(true);
        assertNull(tap(R.id.llSend));
        assertEquals(home.getString(R.string.sender_data_on_warning), message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertNull(tap(R.id.llReceive));
        assertEquals(MainActivity.class.getName(), tap(R.id.llShareAPK).getComponent().getClassName());

        // Turning data off lets the same tiles start their screens.
        shadowOf(phone).setDataEnabled(false);
        assertEquals(FileSelectActivity.class.getName(), tap(R.id.llSend).getComponent().getClassName());
        assertEquals(ReceiveActivity.class.getName(), tap(R.id.llReceive).getComponent().getClassName());
    }

    @Test
    public void ratePromptShowsOnlyOnceItsDaysHavePassed() {
        Prefs prefs = SAApp.getApp().getPrefs();
        // Home's own start made the first call: it only kept the time
        String first = prefs.getStringDetail(Constant.PREF_LAST_REVIEW_TIME);
        assertFalse(first.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
        // Right after the stored time, the same call shows no dialog.
        SAApp.getApp().showRateDialog(home, 2);
        assertNull(ShadowDialog.getLatestDialog());

        // Three days in ms: 3 × 24 × 60 × 60 × 1000 = 259,200,000; the trailing L keeps the
        // product a long.
        long threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L;
        prefs.setStringDetail(Constant.PREF_LAST_REVIEW_TIME, String.valueOf(threeDaysAgo));
        SAApp.getApp().showRateDialog(home, 2);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.rate_message), message(prompt));
        // Showing the prompt stores a new time later than the backdated one.
        assertTrue(Long.parseLong(prefs.getStringDetail(Constant.PREF_LAST_REVIEW_TIME)) > threeDaysAgo);

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        // The store link is built from this package name.
        assertEquals("market://details?id=com.share.files.it", store.getDataString());
    }
}
