/*
 * Displays one status file from the "imagePath" extra and, when Save is chosen, copies it into a
 * Saved Statuses folder on external storage. onCreate stores the path in a protected field before
 * calling showStatus. Subclasses override showStatus to render the same path differently, while
 * they inherit the menu and the copy.
 */
package com.share.files.it.status.activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.share.files.it.R;
import com.share.files.it.utils.LogTag;
import com.share.files.it.utils.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows one status image (extra "imagePath") with a Save action that copies it into the folder of
 * saved statuses.
 */
public class ImageZoomActivity extends AppCompatActivity {

    protected String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getIntent().getStringExtra("imagePath");
        showStatus();
    }

    protected void showStatus() {
        setContentView(R.layout.activity_image_zoom);
        // Glide loads the file off the main thread and sets it into the view.
        Glide.with(this).load(path).into((ImageView) findViewById(R.id.ivStatus));
    }

    public static File getSavedDir() {
        return new File(Environment.getExternalStorageDirectory(), "Saved Statuses");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_save, Menu.NONE, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_save) {
            return super.onOptionsItemSelected(item);
        }
        File source = new File(path);
        // The copy keeps the source file name, so saving the same status again overwrites the
        // earlier copy.
        File target = new File(getSavedDir(), source.getName());
        try {
            getSavedDir().mkdirs();
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read reports no more bytes; try-with-resources
                // closes both streams even when a write fails.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            // The toast names the folder, not the file.
            ToastUtils.showTextToast(this, getString(R.string.status_saved, target.getParent()));
        } catch (IOException e) {
            LogTag.e("status not saved", e);
            ToastUtils.showTextToast(this, getString(R.string.status_not_saved));
        }
        return true;
    }
}
