package com.share.files.it.status.activity;

import android.widget.MediaController;
import android.widget.VideoView;

import com.share.files.it.R;

/**
 * Plays one status video (extra "imagePath"), with the same Save action as the image viewer.
 */
public class VideoPlayActivity extends ImageZoomActivity {

    @Override
    protected void showStatus() {
        setContentView(R.layout.activity_video_play);
        VideoView videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(path);
        videoView.start();
    }
}
