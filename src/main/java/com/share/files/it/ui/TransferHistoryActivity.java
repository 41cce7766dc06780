/*
 * Builds the history list from the files in P2PManager's save folder, newest first. Each file
 * becomes a P2PFileInfo with its name, path, size and a type code taken from its extension. The
 * list shows tvEmpty when it has no rows, which includes the case of a missing folder.
 */
package com.share.files.it.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.share.files.it.R;
import com.share.files.it.adapter.TransferHistoryAdapter;
import com.share.files.it.p2pmanager.core.P2PManager;
import com.share.files.it.p2pmanager.model.P2PFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * History: the files received so far, newest first.
 */
public class TransferHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_history);
        ArrayList<P2PFileInfo> list = new ArrayList<>();
        File[] files = P2PManager.getSaveDir().listFiles();
        if (files != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Both branches give the same order, by descending modification time; the
                // Comparator helpers need API 24.
                Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            } else {
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return Long.compare(f2.lastModified(), f1.lastModified());
                    }
                });
            }
            for (File file : files) {
                P2PFileInfo info = new P2PFileInfo();
                info.name = file.getName();
                info.path = file.getAbsolutePath();
                info.size = file.length();
                info.type = getType(info.name);
                list.add(info);
            }
        }
        ListView lvHistory = findViewById(R.id.lvHistory);
        lvHistory.setEmptyView(findViewById(R.id.tvEmpty));
        lvHistory.setAdapter(new TransferHistoryAdapter(this, list));
    }

    /** 0 APK, 1 picture, 2 video, 3 music, -1 anything else. */
    static int getType(String name) {
        // Takes the text after the last dot, so a name without a dot is looked up whole; e.g.
        // "song.MP3" gives "mp3", an audio MIME type and so 3.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (extension.equals("apk")) {
            return 0;
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Extensions the platform's MIME table does not know give -1, as do MIME types outside
        // image, video and audio.
        if (mime == null) {
            return -1;
        }
        return mime.startsWith("image/") ? 1 : mime.startsWith("video/") ? 2 : mime.startsWith("audio/") ? 3 : -1;
    }
}
