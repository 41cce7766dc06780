/*
 * Fills the received-files folder and checks TransferHistoryActivity's list: newest file first,
 * with its type code, name, formatted size and icon, and an empty list with its placeholder when
 * nothing is there.
 */
package com.share.files.it;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.share.files.it.p2pmanager.core.P2PManager;
import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.ui.TransferHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void receivedFilesAreListedNewestFirstByKind() throws Exception {
        // Storage is marked mounted before the save folder is asked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = P2PManager.getSaveDir();
        dir.mkdirs();
        String[] names = {"game.apk", "photo.jpg", "song.mp3"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            // File i holds 1536 × (i+1) bytes: 1536, 3072 and 4608, which show as 1.5, 3.0 and 4.5
            // KB.
            Files.write(file.toPath(), new byte[1536 * (i + 1)]);
            // Each file is one minute newer than the one before, so song.mp3 is newest and
            // game.apk oldest.
            file.setLastModified(1_000_000_000_000L + i * 60_000L);
        }

        ListView list = Robolectric.buildActivity(TransferHistoryActivity.class).setup().get().findViewById(R.id.lvHistory);
        assertEquals(3, list.getCount());
        // Expected type codes by list position, newest first: song.mp3, photo.jpg, game.apk.
        int[] types = {3, 1, 0};
        String[] sizes = {"4.5 KB", "3.0 KB", "1.5 KB"};
        for (int i = 0; i < 3; i++) {
            P2PFileInfo info = (P2PFileInfo) list.getItemAtPosition(i);
            // Position i holds names[2 - i] because the list runs newest first.
            assertEquals(names[2 - i], info.name);
            assertEquals(types[i], info.type);
            // Builds each row anew from the adapter to read its text without laying out the list.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[2 - i], ((TextView) row.findViewById(R.id.file_name)).getText().toString());
            assertEquals(sizes[i], ((TextView) row.findViewById(R.id.file_size)).getText().toString());
        }
        ImageView musicIcon = list.getAdapter().getView(0, null, list).findViewById(R.id.file_image);
        assertEquals(R.drawable.ic_music_file, shadowOf(musicIcon.getDrawable()).getCreatedFromResId());
        ImageView apkIcon = list.getAdapter().getView(2, null, list).findViewById(R.id.file_image);
        assertEquals(R.drawable.ic_apk_file, shadowOf(apkIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void missingFolderShowsAnEmptyList() {
        // No files are written, so the save folder is not created in this test's storage.
        TransferHistoryActivity screen = Robolectric.buildActivity(TransferHistoryActivity.class).setup().get();
        assertEquals(0, ((ListView) screen.findViewById(R.id.lvHistory)).getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvEmpty).getVisibility());
    }
}
