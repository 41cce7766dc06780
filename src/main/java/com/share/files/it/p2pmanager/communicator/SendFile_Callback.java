package com.share.files.it.p2pmanager.communicator;

import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.p2pmanager.model.P2PNeighbor;

/**
 * The sending side of a transfer, called on the main thread.
 */
public interface SendFile_Callback {
    void BeforeSending(P2PNeighbor to);

    void OnSending(P2PFileInfo info);

    void AfterSending(P2PNeighbor to);

    void AbortSending(P2PNeighbor to);
}
