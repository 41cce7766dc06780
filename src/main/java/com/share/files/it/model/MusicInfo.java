package com.share.files.it.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * An audio file with its album art, which is looked up once and then cached here.
 */
public class MusicInfo implements IInfo {
    public String audioTitle;
    public long albumId;
    public Bitmap albumArt;
    public boolean isAlbumArtAvailable = true;
    public String path;
    public String name;

    @Override
    public String getFileName() {
        return name;
    }

    @Override
    public String getFilePath() {
        return path;
    }

    @Override
    public int getFileType() {
        return 3;
    }

    @Override
    public Drawable getFileIcon() {
        return null;
    }
}
