package com.share.files.it.model;

import android.graphics.drawable.Drawable;

/**
 * A file that can be listed and picked. Types: 0 app, 1 picture, 2 video, 3 music.
 */
public interface IInfo {
    String getFileName();

    String getFilePath();

    int getFileType();

    Drawable getFileIcon();
}
