/*
 * Told which list position was clicked.
 */
package com.share.files.it.communicator;

public interface RecyclerViewClickListener {
    void onItemClick(int position);
}
