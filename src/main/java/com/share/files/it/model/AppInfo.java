/*
 * Describes an installed app for the file lists: its label as name, its file path, type 0 and its
 * icon.
 */
package com.share.files.it.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app; two are equal when they are the same package.
 */
public class AppInfo implements IInfo {
    public String appLabel;
    public Drawable appIcon;
    public String pkgName;
    public String appFilePath;
    public String appSize;

    @Override
    public String getFileName() {
        return appLabel;
    }

    @Override
    public String getFilePath() {
        return appFilePath;
    }

    @Override
    public int getFileType() {
        return 0;
    }

    @Override
    public Drawable getFileIcon() {
        return appIcon;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the package name, so an entry with a null package equals no
        // entry, not even itself.
        return o instanceof AppInfo && pkgName != null && pkgName.equals(((AppInfo) o).pkgName);
    }

    @Override
    public int hashCode() {
        return pkgName == null ? 0 : pkgName.hashCode();
    }
}
