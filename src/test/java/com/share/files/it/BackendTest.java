/*
 * Runs HomeActivity under Robolectric against a BackendStub HTTPS server on port 443 and checks
 * what its start sends and stores: a push-token registration posted once, ad publisher entries
 * saved per location in Prefs, and prefs left alone when no entry matches this package. Each test
 * that needs the server starts it with a publishers file, and stopBackend shuts it after every
 * test so the port is free for the next. The last test starts no server and reads the stored
 * publisher back through ReceiveActivity's private interstitial field.
 */
package com.share.files.it;

import android.content.Context;
import android.provider.Settings;

import com.android.volley.NetworkDispatcher;
import com.share.files.it.ui.BaseAdOnClickActivity;
import com.share.files.it.ui.HomeActivity;
import com.share.files.it.ui.ReceiveActivity;
import com.share.files.it.utils.Constant;
import com.share.files.it.utils.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import appbackend.BackendStub;

import static com.share.files.it.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * HomeActivity's two backend requests, against the stand-in backend reached by name through the
 * test run's hosts file and trust store.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /**
     * Null until startBackend runs; the test that never starts a server leaves it null, which
     * stopBackend checks.
     */
    private BackendStub backend;

    private void startBackend(Path publishers) throws Exception {
        backend = new BackendStub(443, Paths.get("stubs/backend/backend.p12"), publishers);
        backend.start();
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void storedTokenIsRegisteredOnceAndMarkedSent() throws Exception {
        startBackend(Paths.get("stubs/backend/publishers.tsv"));
        Context app = RuntimeEnvironment.getApplication();
        // The registration reports this value as its uuid, so it is fixed before Home starts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        // commit writes synchronously, so the token is stored before Home is built; with no token
        // no registration is posted, as the second test shows.
        app.getSharedPreferences("interview_app.pref", Context.MODE_PRIVATE).edit().putString("token", "push-token-1").commit();

        // Dispatcher threads left by earlier tests in this JVM are counted first, so the later
        // difference counts only those this test started.
        long dispatchers = volleyDispatchers();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Waits up to 20 s, running the main looper, for the flag that marks the token as sent.
        waitFor(() -> app.getSharedPreferences("interview_app.pref", Context.MODE_PRIVATE).getBoolean("sentTokenToServer", false), 20000);

        assertEquals(1, backend.registrations().size());
        Map<String, String> registration = backend.registrations().get(0);
        assertEquals("push-token-1", registration.get("token"));
        assertEquals("device-42", registration.get("uuid"));
        assertEquals("com.share.files.it", registration.get("vPackageName"));

        // sent once: a second start posts no new registration
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The condition is never true, so this only runs the looper for 3 s, time enough for a
        // second registration to arrive if one were sent.
        waitFor(() -> false, 3000);
        assertEquals(1, backend.registrations().size());
        // both starts' three requests went through one request queue and its four dispatchers
        assertEquals(4, volleyDispatchers() - dispatchers);
    }

    private static long volleyDispatchers() {
        // Counts live threads that are Volley NetworkDispatcher instances; threads that have ended
        // are not in getAllStackTraces.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void activePublisherEntriesAreStoredPerLocation() throws Exception {
        startBackend(Paths.get("stubs/backend/publishers.tsv"));
        Prefs prefs = SAApp.getApp().getPrefs();

        Robolectric.buildActivity(HomeActivity.class).setup();
        // Prefs gives an empty string for unset keys, as the assertions below rely on, so this
        // waits until the response has been stored.
        waitFor(() -> prefs.getStringDetail("active_publisher_Other").equals("Admob"), 20000);

        assertEquals("Admob", prefs.getStringDetail("active_publisher_Other"));
        assertEquals("ca-app-pub-3940256099942544/1033173712", prefs.getStringDetail("publisher_ad_unit_id_Other"));
        assertEquals("", prefs.getStringDetail("publisher_ad_signature_Other"));
        // the inactive entry is not stored, and without a token no registration is sent
        assertEquals("", prefs.getStringDetail("active_publisher_Home"));
        assertTrue(backend.registrations().isEmpty());
    }

    @Test
    public void unknownPackageLeavesPrefsUntouched() throws Exception {
        // A one-row publishers file whose package is not this app's, so no row matches.
        Path publishers = Files.createTempFile("publishers", ".tsv");
        Files.write(publishers, "com.example.other\tOther\tChartboost\tid\tsig\t1\n".getBytes());
        startBackend(publishers);
        Prefs prefs = SAApp.getApp().getPrefs();
        // A value set before the start must survive; any write by Home would replace it.
        prefs.setStringDetail("active_publisher_Other", "StartApp");

        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> false, 3000);

        assertEquals("StartApp", prefs.getStringDetail("active_publisher_Other"));
        assertEquals("", prefs.getStringDetail("publisher_ad_unit_id_Other"));
    }

    @Test
    public void storedPublisherForOtherPicksTheInterstitialAndTheFlowGoesOn() throws Exception {
        Prefs prefs = SAApp.getApp().getPrefs();
        // The private field holds the interstitial the screen set up from the stored publisher;
        // reading it shows which branch the screen took.
        Field admob = BaseAdOnClickActivity.class.getDeclaredField("mInterstitialAd");
        admob.setAccessible(true);
        for (String publisher : new String[]{"Admob", ""}) {
            prefs.setStringDetail("active_publisher_Other", publisher);
            // Clearing the review time lets each round see whether showAdOnClick reached the rate
            // check, which stores a new time.
            prefs.setStringDetail(Constant.PREF_LAST_REVIEW_TIME, "");
            ReceiveActivity screen = Robolectric.buildActivity(ReceiveActivity.class).setup().get();
            waitFor(() -> false, 100);
            // A non-empty publisher must give a non-null field and the empty string a null one.
            assertEquals(!publisher.isEmpty(), admob.get(screen) != null);
            // the stand-in never fills, so showing goes straight on to initNext and its rate check
            screen.showAdOnClick();
            assertFalse(prefs.getStringDetail(Constant.PREF_LAST_REVIEW_TIME).isEmpty());
        }
    }
}
