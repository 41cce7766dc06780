package com.share.files.it.p2pmanager.communicator;

import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.p2pmanager.model.P2PNeighbor;

/**
 * The receiving side of a transfer, called on the main thread. QueryReceiving returns true to
 * accept the offer at once; otherwise P2PManager.ackReceive accepts it later.
 */
public interface ReceiveFile_Callback {
    boolean QueryReceiving(P2PNeighbor who, P2PFileInfo[] infos);

    void BeforeReceiving(P2PNeighbor who, P2PFileInfo[] infos);

    void OnReceiving(P2PFileInfo info);

    void AfterReceiving();

    void AbortReceiving(int reason, String msg);
}
