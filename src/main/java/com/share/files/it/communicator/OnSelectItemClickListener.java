package com.share.files.it.communicator;

/**
 * Told by a file list that a file of the given type was picked or unpicked.
 */
public interface OnSelectItemClickListener {
    void onItemClicked(int type);
}
