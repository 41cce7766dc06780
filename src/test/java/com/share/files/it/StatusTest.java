/*
 * Fills a statuses folder under external storage and checks StatusHomeActivity: its image and
 * video pages split the files by kind, newest first, each scan broadcasts the folder's full path
 * list, a tap opens the matching viewer, an empty folder shows each page's placeholder, and the
 * viewer's save menu copies the file. setUp makes the folder before every test; grid and open find
 * a page's list and tap one of its rows.
 */
package com.share.files.it;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.share.files.it.status.activity.ImageZoomActivity;
import com.share.files.it.status.activity.StatusHomeActivity;
import com.share.files.it.status.activity.VideoPlayActivity;
import com.share.files.it.status.fragment.ImageFragment;
import com.share.files.it.status.fragment.VideoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    private File statuses;

    @Before
    public void setUp() {
        // Storage is marked mounted before its folder is made, since each test starts with a new
        // storage root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        statuses.mkdirs();
    }

    /**
     * Writes size zero bytes and sets the modified time, which orders the grid; e.g. new.jpg at
     * 1_000_000_100_000 sorts before old.jpg.
     */
    private File status(String name, int size, long modified) throws Exception {
        File file = new File(statuses, name);
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(modified);
        return file;
    }

    private static RecyclerView grid(StatusHomeActivity screen, Class<? extends Fragment> page, int id) {
        // Takes the first fragment of the given class held by the activity's support manager;
        // fails the test if none is there.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView().findViewById(id);
            }
        }
        throw new AssertionError(page + " not shown");
    }

    private static Intent open(StatusHomeActivity screen, RecyclerView grid, int position) {
        // Clicks the status image inside the laid-out row and returns what the click started, or
        // null.
        Host.row(grid, position).findViewById(R.id.imgStatus).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void statusesAreSplitIntoTabsAndOpenInTheirViewers() throws Exception {
        status("old.jpg", 100, 1_000_000_000_000L);
        File newest = status("new.jpg", 200, 1_000_000_100_000L);
        File video = status("clip.mp4", 300, 1_000_000_050_000L);
        // A text file is in the folder but must show on neither page.
        status("notes.txt", 10, 1_000_000_200_000L);
        // each page's scan broadcasts the whole folder to the other listeners
        List<List<String>> scans = new ArrayList<>();
        // Registered before the screen starts so both pages' broadcasts are caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans.add(intent.getStringArrayListExtra("path_list"));
            }
        }, new IntentFilter("refresh_statuses"));

        StatusHomeActivity screen = Robolectric.buildActivity(StatusHomeActivity.class).setup().get();
        // Runs posted work so both scans have broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the two pages scanned once, and each list holds all four files, the text file
        // included.
        assertEquals(2, scans.size());
        for (List<String> scan : scans) {
            assertEquals(4, scan.size());
        }
        RecyclerView images = grid(screen, ImageFragment.class, R.id.recycleView);
        // Only new.jpg and old.jpg are images; row 0 must be the newer one.
        assertEquals(2, images.getAdapter().getItemCount());
        Intent image = open(screen, images, 0);
        assertEquals(ImageZoomActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(newest.getAbsolutePath(), image.getStringExtra("imagePath"));
        // The intent is launched too, to check the viewer accepts the path and stays open.
        assertFalse(Robolectric.buildActivity(ImageZoomActivity.class, image).setup().get().isFinishing());

        ((ViewPager) screen.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Runs the looper after the page change before reading the video page's list.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView videos = grid(screen, VideoFragment.class, R.id.recycleViewVideo);
        // clip.mp4 is the only video.
        assertEquals(1, videos.getAdapter().getItemCount());
        Intent play = open(screen, videos, 0);
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), play.getStringExtra("imagePath"));
        assertFalse(Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get().isFinishing());
    }

    @Test
    public void emptyFolderShowsThePlaceholder() {
        StatusHomeActivity screen = Robolectric.buildActivity(StatusHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.llPlaceHolder).getVisibility());
        }
        // Exactly two pages exist, so the loop above checked both.
        assertEquals(2, screen.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void saveCopiesTheShownStatus() throws Exception {
        File video = status("clip.mp4", 4096, 1_000_000_000_000L);
        // Overwrites the 4096 zeros with five bytes, so the copy must match the file's current
        // content, not its first size.
        Files.write(video.toPath(), new byte[]{1, 2, 3, 4, 5});
        Intent play = new Intent().putExtra("imagePath", video.getAbsolutePath());
        VideoPlayActivity viewer = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
        // Clicks the save action in the options menu; the copy is read on the next lines at once,
        // so it must be written before this returns.
        shadowOf(viewer).clickMenuItem(R.id.action_save);
        File saved = new File(ImageZoomActivity.getSavedDir(), "clip.mp4");
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved.toPath()));
    }
}
