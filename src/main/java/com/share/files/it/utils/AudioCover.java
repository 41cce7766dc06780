/*
 * Holds one path string in a final field, nothing more.
 */
package com.share.files.it.utils;

public class AudioCover {

    final String path;

    public AudioCover(String path) {
        this.path = path;
    }

}
