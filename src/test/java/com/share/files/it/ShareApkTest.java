/*
 * Installs test packages into Robolectric's package manager, each with a temp APK of seeded random
 * bytes and an icon, then drives MainActivity through its app list, a single pick and Send. With
 * storage mounted the picked APK is copied under App Sharer, named by its label, and shared
 * through the FileProvider; with storage removed nothing is shared or created.
 */
package com.share.files.it;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.SpannedString;
import android.view.View;
import android.widget.TextView;

import com.share.files.it.model.Cache;
import com.share.files.it.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import static com.share.files.it.Host.row;
import static com.share.files.it.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareApkTest {

    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    private File install(String packageName, CharSequence label, int size) throws Exception {
        File apk = File.createTempFile(packageName, ".apk");
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes repeatable and different for the 3000- and
        // 2000-byte APKs, so the copy check compares real content.
        new Random(size).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        // Both source paths point at the temp file, so a copy of the app reads these bytes.
        app.sourceDir = app.publicSourceDir = apk.getAbsolutePath();
        app.nonLocalizedLabel = label;
        info.applicationInfo = app;
        shadowOf(pm).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // Gives each package a 48×48 icon drawable for its list row.
        shadowOf(pm).setUnbadgedApplicationIcon(packageName, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
        return apk;
    }

    /** Opens the screen once the user apps (this one too) are listed and picks the last one. */
    private MainActivity pickLastApp() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvApplication);
        // Three rows: the two installed apps plus this app itself.
        waitFor(() -> list.getAdapter().getItemCount() == 3, 10000);
        // Expected order is by label whatever the install order, which differs between the two
        // tests; the label "Alpha: Notes" shows without its colon.
        String[] labels = {"Alpha Notes", "ShareFiles", "Zeta Game"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
        }
        // Host.row lays the list out again on each call, so the views read after the click show
        // its new state.
        row(list, 2).performClick();
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.flSelect).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.flSelect).getVisibility());
        // One pick adds exactly one entry to the static selection list.
        assertEquals(1, Cache.selectedList.size());
        screen.findViewById(R.id.btnSend).performClick();
        return screen;
    }

    @Test
    public void pickedAppsApkIsCopiedAndShared() throws Exception {
        // Clears FileProvider's cached roots, which would still point at an earlier test's storage
        // folder.
        Host.forgetFileProviderRoots();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a styled label, as apps may have
        File zeta = install("com.example.zeta", new SpannedString("Zeta Game"), 3000);
        install("com.example.alpha", "Alpha: Notes", 2000);

        MainActivity screen = pickLastApp();
        // Waits up to 10 s, running the looper, for the share intent.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 10000);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.share.files.it.provider", uri.getAuthority());
        // The copy takes the label as file name: the SpannedString label gives plain "Zeta
        // Game.apk".
        File copy = new File(Environment.getExternalStorageDirectory(), "App Sharer/Zeta Game.apk");
        assertArrayEquals(Files.readAllBytes(zeta.toPath()), Files.readAllBytes(copy.toPath()));
        // Reading through the content URI checks that the provider maps it back to the copied
        // file.
        try (InputStream in = screen.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(zeta.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void removedStorageSharesNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        install("com.example.alpha", "Alpha: Notes", 2000);
        install("com.example.zeta", "Zeta Game", 3000);

        MainActivity screen = pickLastApp();
        // Waits 2 s for an intent that must not come.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 2000);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Not even the copy folder is made when storage is removed.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "App Sharer").exists());
    }
}
