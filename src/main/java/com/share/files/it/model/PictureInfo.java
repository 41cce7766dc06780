/*
 * Describes a picture or video for the file lists; type holds the IInfo code (1 or 2).
 */
package com.share.files.it.model;

import android.graphics.drawable.Drawable;

/**
 * A picture or video file; two are equal when they have the same path.
 */
public class PictureInfo implements IInfo {
    public int type;
    public String picPath;
    public String picSize;
    public String picName;

    @Override
    public String getFileName() {
        return picName;
    }

    @Override
    public String getFilePath() {
        return picPath;
    }

    @Override
    public int getFileType() {
        return type;
    }

    @Override
    public Drawable getFileIcon() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the path, so an entry with a null path equals no entry, not
        // even itself.
        return o instanceof PictureInfo && picPath != null && picPath.equals(((PictureInfo) o).picPath);
    }

    @Override
    public int hashCode() {
        return picPath == null ? 0 : picPath.hashCode();
    }
}
